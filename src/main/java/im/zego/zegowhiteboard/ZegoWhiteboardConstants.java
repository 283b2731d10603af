/*
 * Defines the SDK's int constants in three groups: error codes, tool types and operation modes.
 * Each error code has seven digits, and the leading three name the area: 300 general, 301 room and
 * user, 302 view, 303 graphic, 304 manager operations, 305 permissions. A running number follows
 * the prefix. Each tool type and each operation mode is one distinct bit, so several can be ORed
 * into one int and picked out again with &.
 */
package im.zego.zegowhiteboard;

/**
 * 白板 SDK 常量类
 */
@SuppressWarnings({"PointlessBitwiseExpression", "WeakerAccess", "unused"})
public class ZegoWhiteboardConstants {

    /**
     * 错误码
     */
    public static final int ZegoWhiteboardViewSuccess = 0; // 成功
    // Success is 0 and every error code is above 3000000; the general failures run from 3000001 to
    // 3000009.
    public static final int ZegoWhiteboardViewErrorInternal = 3000001; // SDK内部错误
    public static final int ZegoWhiteboardViewErrorParamInvalid = 3000002; // 参数错误
    public static final int ZegoWhiteboardViewErrorNetworkTimeout = 3000003; // 网络超时
    public static final int ZegoWhiteboardViewErrorNetworkDisconnect = 3000004; // 网络断开
    public static final int ZegoWhiteboardViewErrorInvalidRsp = 3000005; // 收到错误回包
    public static final int ZegoWhiteboardViewErrorRequestTooMany = 3000006; // 请求过于频繁
    public static final int ZegoWhiteboardViewErrorVersionMismatch = 3000007; // 版本不匹配
    public static final int ZegoWhiteboardViewErrorExpressImcompatible = 3000008; // 与Express不兼容
    public static final int ZegoWhiteboardViewErrorTokenInvalid = 3000009; // Token错误

    // These codes start with 301, the room and user area.
    public static final int ZegoWhiteboardViewErrorNoLoginRoom = 3010001; // 未登录房间
    public static final int ZegoWhiteboardViewErrorUserNotExist = 3010002; // 用户不存在

    // View errors use the 302 prefix and run from 3020001 to 3020007 with no gaps.
    public static final int ZegoWhiteboardViewErrorViewNotExist = 3020001; // 白板视图不存在
    public static final int ZegoWhiteboardViewErrorViewCreateFail = 3020002; // 白板视图创建失败
    public static final int ZegoWhiteboardViewErrorViewModifyFail = 3020003; // 白板视图修改失败
    public static final int ZegoWhiteboardViewErrorViewNameLimit = 3020004; // 白板名称不符合规范
    public static final int ZegoWhiteboardViewErrorViewParentNotExist = 3020005; // 父白板不存在
    public static final int ZegoWhiteboardViewErrorViewNumLimit = 3020006; // 白板数量已达到上限
    public static final int ZegoWhiteboardViewErrorAnimationInfoLimit = 3020007; // 动画信息超过限制

    // Graphic errors use the 303 prefix and run from 3030001 to 3030011.
    public static final int ZegoWhiteboardViewErrorGraphicNotExist = 3030001; // 不存在该图元
    public static final int ZegoWhiteboardViewErrorGraphicCreateFail = 3030002; // 图元创建失败
    public static final int ZegoWhiteboardViewErrorGraphicModifyFail = 3030003; // 图元修改失败
    public static final int ZegoWhiteboardViewErrorGraphicUnableDraw = 3030004; // 无法绘图
    public static final int ZegoWhiteboardViewErrorGraphicDataLimit = 3030005; // 绘制/修改的数据过多
    public static final int ZegoWhiteboardViewErrorGraphicNumLimit = 3030006; // 图元数量超过上限
    public static final int ZegoWhiteboardViewErrorGraphicTextLimit = 3030007; // 输入的文字过长
    public static final int ZegoWhiteboardViewErrorGraphicImageSizeLimit = 3030008; // 图片过大
    public static final int ZegoWhiteboardViewErrorGraphicImageTypeNotSupport = 3030009; // 图片格式不支持
    // Kept for older callers; it has the same value as
    // ZegoWhiteboardViewErrorGraphicIllegalAddress, so a received 3030010 matches both names.
    @Deprecated
    public static final int ZegoWhiteboardViewErrorGraphicIllegalUrl = 3030010; // 图片的URL格式不正确
    // Because both names equal 3030010, a switch on the error code can use only one of them as a
    // case label, or the duplicate label will not compile.
    public static final int ZegoWhiteboardViewErrorGraphicIllegalAddress = 3030010; // 图片的地址格式不正确
    public static final int ZegoWhiteboardViewErrorGraphicCursorOffsetLimit = 3030011; // 自定义光标的偏移量超出限制

    // Manager operation errors use the 304 prefix and cover 3040001 to 3040013.
    public static final int ZegoWhiteboardViewErrorInitFail = 3040001; // 初始化失败
    public static final int ZegoWhiteboardViewErrorGetListFail = 3040002; // 获取白板列表失败
    public static final int ZegoWhiteboardViewErrorCreateFail = 3040003; // 创建白板失败
    public static final int ZegoWhiteboardViewErrorDestroyFail = 3040004; // 销毁白板失败
    public static final int ZegoWhiteboardViewErrorAttachFail = 3040005; // 白板绑定失败
    public static final int ZegoWhiteboardViewErrorClearFail = 3040006; // 清空白板失败
    public static final int ZegoWhiteboardViewErrorScrollFail = 3040007; // 白板滑动失败
    public static final int ZegoWhiteboardViewErrorUndoFail = 3040008; // 撤销失败
    public static final int ZegoWhiteboardViewErrorRedoFail = 3040009; // 重做失败
    // These are listed out of numeric order: 3040012 and 3040013 come before 3040010 and 3040011,
    // so read the values, not the positions.
    public static final int ZegoWhiteboardViewErrorSwitchFail = 3040012; // 切换白板失败
    public static final int ZegoWhiteboardViewErrorNotInit = 3040013; // 没有初始化
    public static final int ZegoWhiteboardViewErrorLogPathNotAccess = 3040010; // 日志路径无法访问
    public static final int ZegoWhiteboardViewErrorCacheFolderNotAccess = 3040011; // 缓存路径无法访问

    // Permission errors use the 305 prefix, one for each denied action, from 3050001 to 3050007.
    public static final int ZegoWhiteboardViewErrorNoAuthScale = 3050001; // 没有缩放权限
    public static final int ZegoWhiteboardViewErrorNoAuthScroll = 3050002; // 没有滚动权限
    public static final int ZegoWhiteboardViewErrorNoAuthCreateGraphic = 3050003; // 没有创建图元权限
    public static final int ZegoWhiteboardViewErrorNoAuthUpdateGraphic = 3050004; // 没有更新图元权限
    public static final int ZegoWhiteboardViewErrorNoAuthMoveGraphic = 3050005; // 没有移动图元权限
    public static final int ZegoWhiteboardViewErrorNoAuthDeleteGraphic = 3050006; // 没有删除图元权限
    public static final int ZegoWhiteboardViewErrorNoAuthClearGraphic = 3050007; // 没有清除图元权限


    /**
     * 白板工具
     * <p>
     * API {@link ZegoWhiteboardManager#setToolType(int)}
     */
    public static final int ZegoWhiteboardViewToolNone = 0; // 无
    // Pen is 1 << 0 = 1 and each later tool doubles, so None, at 0, is the only tool value with no
    // bit set.
    public static final int ZegoWhiteboardViewToolPen = (1 << 0); // 画笔
    public static final int ZegoWhiteboardViewToolText = (1 << 1); // 文字
    public static final int ZegoWhiteboardViewToolLine = (1 << 2); // 直线
    public static final int ZegoWhiteboardViewToolRect = (1 << 3); // 矩形
    public static final int ZegoWhiteboardViewToolEllipse = (1 << 4); // 椭圆
    public static final int ZegoWhiteboardViewToolSelector = (1 << 5); // 选择
    public static final int ZegoWhiteboardViewToolEraser = (1 << 6); // 橡皮擦
    public static final int ZegoWhiteboardViewToolLaser = (1 << 7); // 激光笔
    public static final int ZegoWhiteboardViewToolClick = (1 << 8); // 点击
    // This is the highest tool bit, 1 << 9 = 512, so all tool values fit in the low ten bits.
    public static final int ZegoWhiteboardViewToolCustomImage = (1 << 9); // 自定义图片

    /**
     * 操作模式
     * <p>
     * API {@link ZegoWhiteboardView#setWhiteboardOperationMode(int)}
     */
    public static final int ZegoWhiteboardOperationModeNone = (1 << 0); // 无
    // Unlike the tools, the None mode is 1 << 0 = 1, not 0. So Draw | Scroll = 2 | 4 = 6 leaves
    // the None bit clear, and a test for 0 never finds None.
    public static final int ZegoWhiteboardOperationModeDraw = (1 << 1); // 绘图
    public static final int ZegoWhiteboardOperationModeScroll =(1 << 2); // 滚动
    public static final int ZegoWhiteboardOperationModeZoom = (1 << 3); // 缩放
}
