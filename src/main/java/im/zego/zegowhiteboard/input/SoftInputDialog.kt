/*
 * Bottom-anchored dialog for editing the text of one WhiteboardTextGraph. showFor stores the graph
 * and save flag, loads its text into the EditText and shows the dialog, and every edit is written
 * into the graph and reported to textChangeListener. Any dismissal writes the final text back,
 * recomputes the graph's bounds, passes the graph and shouldSave to dismissListener, and then
 * clears shouldSave, so each showing needs its own flag.
 */
package im.zego.zegowhiteboard.input

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import im.zego.zegowhiteboard.R
import im.zego.zegowhiteboard.graph.WhiteboardTextGraph

/**
 * 文本输入框
 */
internal class SoftInputDialog(context: Context) : Dialog(context) {
    interface TextChangeListener {
        fun onTextGraphChanged(textGraph: WhiteboardTextGraph)
    }

    interface DismissListener {
        fun onDismissed(textGraph: WhiteboardTextGraph, shouldSave: Boolean)
    }

    var textChangeListener: TextChangeListener? = null
    var dismissListener: DismissListener? = null
    /**
     * Placeholder until showFor swaps in the graph being edited; the setter is private, so only
     * showFor changes it.
     */
    var textGraph: WhiteboardTextGraph = WhiteboardTextGraph()
        private set

    /**
     * Mirror of the editor's text, updated by the watcher and by syncEditText; dismissal copies it
     * back into the graph.
     */
    private var inputText: String = ""
    private val editText: EditText
    private val maxLength = 200

    var shouldSave: Boolean = false

    init {

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val contentView = View.inflate(context, R.layout.layout_whiteboard_softinput, null)

        this.editText = contentView.findViewById(R.id.softinput_edittext)
        editText.setText(textGraph.getText())
        // During init the inflated view is not yet attached to a window, so only the focus request
        // takes effect here; showing the keyboard is left to the soft-input mode set in onCreate.
        showKeyboard(editText)
        // 禁止随父布局保存EditText 的输入状态
        editText.isSaveFromParentEnabled = false
        // 实现最大长度管理

        editText.filters = arrayOf(MaxLengthFilter(context, maxLength))

        // 实时监控EditText 内容的变化
        editText.addTextChangedListener(object : TextWatcher {
            // Also fires for the programmatic setText in syncEditText, so loading a graph notifies
            // textChangeListener too.
            override fun afterTextChanged(s: Editable?) {
                inputText = s.toString()
                textGraph.setText(s.toString())
                textChangeListener?.onTextGraphChanged(textGraph)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        contentView.findViewById<TextView>(R.id.wb_input_finish)
            .setOnClickListener { onFinishClick(contentView, it) }

        // Runs for every dismissal path: the finish button, a touch outside or a cancel.
        setOnDismissListener { onDialogDismissed(contentView, it) }

        setContentView(contentView)
    }

    /**
     * Loads the current graph's text and puts the cursor after the last character, e.g. text "abc"
     * gives selection 3.
     */
    private fun syncEditText() {
        this.inputText = textGraph.getText()
        editText.setText(textGraph.getText())
        editText.setSelection(textGraph.getText().length)
    }

    /**
     * 隐藏软键盘
     */
    @SuppressLint("ServiceCast")
    private fun hideKeyboard(anchorView: View) {
        val inputMethodManager =
            anchorView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(anchorView.windowToken, 0)
    }

    /**
     * 显示键盘
     */
    @SuppressLint("ServiceCast")
    private fun showKeyboard(anchorView: View) {
        anchorView.requestFocus()
        val inputMethodManager =
            anchorView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // showSoftInput is only attempted once the view is attached.
        if (anchorView.isAttachedToWindow) {
            inputMethodManager.showSoftInput(anchorView, 0)
        }
    }

    /**
     * 点击完成 隐藏键盘
     */
    private fun onFinishClick(contentView: View, view: View) {
        hideKeyboard(contentView)
        dismiss()
    }

    private fun onDialogDismissed(contentView: View, dialog: DialogInterface) {
        // Text is written back before updateBounds so the bounds match the final text, and the
        // listener reads shouldSave before it is reset.
        textGraph.setText(inputText)
        textGraph.updateBounds()
        dismissListener?.onDismissed(textGraph, shouldSave)
        shouldSave = false

        hideKeyboard(contentView)
    }

    /**
     * Window setup runs when the dialog is first created; syncEditText repeats here so the editor
     * shows the current graph even when show() is called without showFor.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        if (window != null) {
            // 输入框获取焦点自动弹出软键盘
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            window.setGravity(Gravity.BOTTOM)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window.setBackgroundDrawableResource(android.R.color.transparent)
            // 调整背景阴影
            window.setDimAmount(0.15f)
        }
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        // 同步最新值
        syncEditText()
    }

    fun matchesGraphId(graphId: Long): Boolean {
        return textGraph.graphId == graphId
    }

    /**
     * Fields are set before syncEditText so both the editor and the watcher's listener call use
     * the new graph.
     */
    fun showFor(textGraph: WhiteboardTextGraph, shouldSave: Boolean) {
        this.shouldSave = shouldSave
        this.textGraph = textGraph
        syncEditText()
        show()
    }
}
