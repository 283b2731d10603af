package im.zego.zegowhiteboard.input;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Toast;

import im.zego.zegowhiteboard.R;

/**
 * 限制EditText输入字符数（换行符不计入）
 * 超出剩余可输入字符数时截断输入并提示；截断时不拆开代理对（如emoji）。
 */
public class MaxLengthFilter implements InputFilter {

    private int maxLength;
    private Context context;

    public MaxLengthFilter(Context context, int maxLength) {
        this.maxLength = maxLength;
        this.context = context;
    }

    /**
     * Newlines in dest do not count toward maxLength. Returning null accepts the input unchanged,
     * and any returned string replaces source[start, end).
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        //原始字符串长度（当前EditText中的），去除换行符的影响
        int original = dest.toString().replace("\n", "").length();

        //dend - dstart 是用户选中（将被替换）的字符数
        int selectedTextCount = dend - dstart;

        //输入进来之前可输入的字符数
        int remain = maxLength - (original - selectedTextCount);

        if (remain <= 0) {

            //剩余可输入的字符数为0时，无法再继续输入字符，已输入字符长度 >= maxLength;
            StringBuilder sb = new StringBuilder();

            // When no room is left, only leading newlines pass. The toast is skipped if any
            // newline is kept.
            for (int i = 0; i < source.length(); i++) {
                //只保留开头的换行符
                if (source.charAt(i) == '\n') {
                    sb.append(source.charAt(i));
                } else {
                    break;
                }
            }

            //仅断句没提示
            if (TextUtils.isEmpty(sb.toString())) {
                Toast.makeText(context, context.getString(R.string.exceed_words_a, maxLength), Toast.LENGTH_SHORT).show();
            }
            return sb.toString();
        }

        if (remain >= (end - start)) {
            //增加的字符长度 (end-start) 小于等于剩余可输入的字符数，允许输入
            return null;
        }

        //构建剩余可输入的字符串
        StringBuilder sb = new StringBuilder();
        int length = remain;
        // Each newline in the kept prefix extends the limit by one. Example: remain 2 and "a\nbc"
        // give "a\nb".
        for (int i = 0; i < source.length(); i++) {
            if (i < length) {
                if (source.charAt(i) == '\n') {
                    //增加换行符不占剩余字符数
                    length++;
                }
                sb.append(source.charAt(i));
            } else {
                break;
            }
        }

        // The cut is checked once newlines have moved it. Example: remain 3 and source "ab"
        // followed by an emoji (4 chars). The last kept char is a high surrogate, so it is dropped
        // and "ab" is returned.
        if (Character.isHighSurrogate(sb.charAt(sb.length() - 1))) {
            //高代理项的范围是 U+D800 到 U+DBFF，不能与其后的低代理项拆开
            sb.setLength(sb.length() - 1);
            if (sb.length() == 0) {
                // Only half of a surrogate pair would fit, so nothing is inserted.
                return "";
            }
        }

        //源输入被截断时主动提示
        if (source.length() != sb.length()) {
            Toast.makeText(context, context.getString(R.string.exceed_words_a, maxLength), Toast.LENGTH_SHORT).show();
        }

        return sb.toString();
    }
}
