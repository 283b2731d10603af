// Stand-in for the outside whiteboard engine, written from the library's call sites.
package com.zego.edu.whiteboard;

import android.graphics.Point;
import android.graphics.PointF;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * The single in-memory room of this process. It stands in for the server behind the engine: the
 * boards with their graphics, the clients, the seq and id counters, the room status and the
 * permissions. It lives on for the whole process.
 */
final class ZegoWhiteboardRoom {
    static final int PARAM_ERROR = 10001001;
    static final int NOT_INITIALISED = 112001004;
    static final int NO_SUCH_BOARD = 112001101;
    static final int CACHE_ERROR = 110000002;
    static final int BAD_ADDRESS = 110000005;
    static final int VERSION_REFUSED = 110000006;
    static final int FOLDER_ERROR = 11000007;

    static final int BRUSH = 1, TEXT = 2, LINE = 4, RECT = 8, ELLIPSE = 16, LASER = 128, IMAGE = 256, BACKGROUND = 512;

    static final ZegoWhiteboardRoom ROOM = new ZegoWhiteboardRoom();

    /** Clients that nothing references any more drop out by themselves. */
    private final Set<ZegoWhiteboard> clients = Collections.newSetFromMap(new WeakHashMap<>());
    final Map<Long, Board> boards = new LinkedHashMap<>();
    private int lastSeq;
    private long lastBoardId;
    private long lastGraphicId;
    private long topBoardZOrder;
    Integer status;
    String whiteboardAuthJson;
    String graphicAuthJson;

    static final class Board {
        final ZegoWhiteboardModel model;
        final Map<Long, Graphic> graphics = new LinkedHashMap<>();
        long lastGraphicZOrder;

        Board(ZegoWhiteboardModel model) {
            this.model = model;
        }

        /** Copies of the board's graphics, in z-order. */
        List<Graphic> graphicsInZOrder() {
            List<Graphic> list = new ArrayList<>();
            for (Graphic graphic : graphics.values()) {
                list.add(graphic.copy());
            }
            list.sort((a, b) -> Long.compare(a.zOrder, b.zOrder));
            return list;
        }
    }

    /** One graphic of a board: what it is, where it was drawn, its content and its move offset. */
    static final class Graphic implements Cloneable {
        long id;
        int type;
        long zOrder;
        int color;
        int size;
        boolean stroke;
        String userName;
        Point begin;
        Point end;
        ArrayList<PointF> points = new ArrayList<>();
        String text = "";
        String url = "";
        String hash = "";
        int fitMode;
        int posX;
        int posY;

        Graphic copy() {
            try {
                Graphic graphic = (Graphic) clone();
                graphic.begin = new Point(begin);
                graphic.end = new Point(end);
                graphic.points = new ArrayList<>();
                for (PointF point : points) {
                    graphic.points.add(new PointF(point.x, point.y));
                }
                return graphic;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        /** Sends this graphic through the callback of its type. */
        void emit(IZegoWhiteboardCanvasCallback callback, long whiteboardId, boolean endDraw) {
            ZegoWhiteboardGraphicProperties properties =
                    new ZegoWhiteboardGraphicProperties(color, size, zOrder, stroke, userName, posX, posY, endDraw);
            Point pointBegin = new Point(begin);
            Point pointEnd = new Point(end);
            switch (type) {
                case BRUSH:
                    PointF[] path = new PointF[points.size()];
                    for (int i = 0; i < path.length; i++) {
                        path[i] = new PointF(points.get(i).x, points.get(i).y);
                    }
                    callback.onPathUpdatedF(whiteboardId, id, properties, path);
                    break;
                case TEXT:
                    callback.onTextUpdated(whiteboardId, id, properties, pointBegin, text);
                    break;
                case LINE:
                    callback.onLineUpdated(whiteboardId, id, properties, pointBegin, pointEnd);
                    break;
                case RECT:
                    callback.onRectUpdated(whiteboardId, id, properties, pointBegin, pointEnd);
                    break;
                case ELLIPSE:
                    callback.onEllipseUpdated(whiteboardId, id, properties, pointBegin, pointEnd);
                    break;
                case LASER:
                    callback.onLaserUpdated(whiteboardId, id, properties, pointBegin);
                    break;
                case IMAGE:
                    callback.onImageUpdated(whiteboardId, id, properties, pointBegin, pointEnd, url, hash);
                    break;
                case BACKGROUND:
                    callback.onBackGroundUpdated(whiteboardId, id, properties, url, hash, fitMode);
                    break;
                default:
                    break;
            }
        }
    }

    private ZegoWhiteboardRoom() {
    }

    synchronized void join(ZegoWhiteboard client) {
        clients.add(client);
    }

    synchronized int nextSeq() {
        return ++lastSeq;
    }

    synchronized long nextGraphicId() {
        return ++lastGraphicId;
    }

    synchronized long nextBoardZOrder() {
        return ++topBoardZOrder;
    }

    /** Stores a new board made from the caller's model, with a new id, on top of the others. */
    synchronized Board addBoard(ZegoWhiteboardModel model) {
        Board board = new Board(model.copy());
        board.model.id = ++lastBoardId;
        board.model.zOrder = ++topBoardZOrder;
        board.model.createTime = System.currentTimeMillis();
        boards.put(board.model.id, board);
        return board;
    }

    /** The initialised clients other than sender (all of them for a null sender). */
    synchronized List<ZegoWhiteboard> clientsExcept(ZegoWhiteboard sender) {
        List<ZegoWhiteboard> list = new ArrayList<>();
        for (ZegoWhiteboard client : clients) {
            if (client != sender && client.isInitialised()) {
                list.add(client);
            }
        }
        return list;
    }

    void toOthers(ZegoWhiteboard sender, Consumer<IZegoWhiteboardCallback> event) {
        for (ZegoWhiteboard client : clientsExcept(sender)) {
            client.post(event);
        }
    }

    void canvasToOthers(ZegoWhiteboard sender, Consumer<IZegoWhiteboardCanvasCallback> event) {
        for (ZegoWhiteboard client : clientsExcept(sender)) {
            client.postCanvas(event);
        }
    }

    /** Operation 2 create, 4 update, 8 move; allowed unless the graphic auth JSON sets its key to other than 1. */
    synchronized boolean canOperate(int operation) {
        String key = operation == 2 ? "create" : operation == 4 ? "update" : operation == 8 ? "move" : null;
        if (key == null || graphicAuthJson == null) {
            return true;
        }
        try {
            JSONObject json = new JSONObject(graphicAuthJson);
            return !json.has(key) || json.getInt(key) == 1;
        } catch (Exception e) {
            return true;
        }
    }
}
