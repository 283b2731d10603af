// Stand-in for the outside whiteboard engine, written from the library's call sites.
package com.zego.edu.whiteboard;

import android.graphics.Point;
import android.graphics.PointF;

import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * One client's drawing surface on one board. Drawing, edits, moves, deletes and clears change the
 * board's graphics in the room and reach the other clients as canvas callbacks; this client's
 * actions on this board are kept for undo and redo. On an unknown board, or for a client that is
 * not initialised, the calls do nothing.
 */
public class ZegoWhiteboardCanvas {
    private static final int NOTHING_TO_UNDO = ZegoWhiteboardRoom.PARAM_ERROR;

    private final ZegoWhiteboardRoom room = ZegoWhiteboardRoom.ROOM;
    private final ZegoWhiteboard client;
    private final long whiteboardId;
    /** The graphic between beginDraw and endDraw. */
    private ZegoWhiteboardRoom.Graphic drawing;
    /** The changes of an open beginUpdate/endUpdate. */
    private List<Change> updating;
    private final Deque<List<Change>> undoActions = new ArrayDeque<>();
    private final Deque<List<Change>> redoActions = new ArrayDeque<>();
    private long cursorId;
    private int cursorType;

    /** A graphic before and after a change; null before means added, null after means removed. */
    private static final class Change {
        final ZegoWhiteboardRoom.Graphic before;
        final ZegoWhiteboardRoom.Graphic after;

        Change(ZegoWhiteboardRoom.Graphic before, ZegoWhiteboardRoom.Graphic after) {
            this.before = before == null ? null : before.copy();
            this.after = after == null ? null : after.copy();
        }
    }

    ZegoWhiteboardCanvas(ZegoWhiteboard client, long whiteboardId) {
        this.client = client;
        this.whiteboardId = whiteboardId;
    }

    private ZegoWhiteboardRoom.Board board() {
        return client.isInitialised() ? room.boards.get(whiteboardId) : null;
    }

    /** Opens a graphic of the type at (x, y) with that type's settings; returns its id, or 0 on an unknown board. */
    public long beginDraw(int type, int x, int y) {
        ZegoWhiteboardRoom.Board board = board();
        if (board == null) {
            return 0;
        }
        ZegoWhiteboardRoom.Graphic graphic = new ZegoWhiteboardRoom.Graphic();
        graphic.id = room.nextGraphicId();
        graphic.type = type;
        graphic.zOrder = ++board.lastGraphicZOrder;
        graphic.color = ZegoWhiteboardSettings.graphicColor(type);
        graphic.size = ZegoWhiteboardSettings.graphicSize(type);
        graphic.stroke = ZegoWhiteboardSettings.getGraphicStroke(type);
        graphic.userName = client.userName;
        graphic.begin = new Point(x, y);
        graphic.end = new Point(x, y);
        drawing = graphic;
        return graphic.id;
    }

    public void drawPathF(float x, float y) {
        if (drawing != null) {
            drawing.points.add(new PointF(x, y));
            sendDrawing();
        }
    }

    public void drawLine(int x, int y) {
        drawTo(x, y);
    }

    public void drawRect(int x, int y) {
        drawTo(x, y);
    }

    public void drawEllipse(int x, int y) {
        drawTo(x, y);
    }

    private void drawTo(int x, int y) {
        if (drawing != null) {
            drawing.end = new Point(x, y);
            sendDrawing();
        }
    }

    public void drawText(String text) {
        if (drawing != null) {
            drawing.text = text == null ? "" : text;
            sendDrawing();
        }
    }

    /** (x, y) is the image's end corner; its begin corner is the beginDraw point. */
    public void addImage(String url, String hash, int x, int y) {
        if (drawing != null) {
            drawing.url = url == null ? "" : url;
            drawing.hash = hash == null ? "" : hash;
            drawing.end = new Point(x, y);
            sendDrawing();
        }
    }

    public void setBackGround(String url, String hash, int fitMode) {
        if (drawing != null) {
            drawing.url = url == null ? "" : url;
            drawing.hash = hash == null ? "" : hash;
            drawing.fitMode = fitMode;
            sendDrawing();
        }
    }

    private void sendDrawing() {
        ZegoWhiteboardRoom.Graphic snapshot = drawing.copy();
        room.canvasToOthers(client, callback -> snapshot.emit(callback, whiteboardId, false));
    }

    /** Commits the open graphic: it joins the board (a background replaces the previous one). */
    public void endDraw() {
        ZegoWhiteboardRoom.Graphic graphic = drawing;
        drawing = null;
        ZegoWhiteboardRoom.Board board = board();
        if (graphic == null || board == null) {
            return;
        }
        List<Change> action = new ArrayList<>();
        if (graphic.type == ZegoWhiteboardRoom.BACKGROUND) {
            for (ZegoWhiteboardRoom.Graphic old : board.graphicsInZOrder()) {
                if (old.type == ZegoWhiteboardRoom.BACKGROUND) {
                    board.graphics.remove(old.id);
                    action.add(new Change(old, null));
                    sendDeleted(old.id, false);
                }
            }
        }
        board.graphics.put(graphic.id, graphic);
        action.add(new Change(null, graphic));
        send(graphic, false);
        // A laser pointer is passing and stays out of the undo history.
        if (graphic.type != ZegoWhiteboardRoom.LASER) {
            record(action);
        }
    }

    /** Sets the graphic's total offset from where it was drawn. */
    public void moveItem(long graphicId, int x, int y) {
        ZegoWhiteboardRoom.Board board = board();
        ZegoWhiteboardRoom.Graphic graphic = board == null ? null : board.graphics.get(graphicId);
        if (graphic == null) {
            return;
        }
        Change change = move(graphic, x, y);
        if (graphic.type != ZegoWhiteboardRoom.LASER) {
            List<Change> action = new ArrayList<>();
            action.add(change);
            record(action);
        }
    }

    /** Moves several graphics as one action. */
    public void moveItems(ZegoWhiteboardMoveInfo[] infos) {
        ZegoWhiteboardRoom.Board board = board();
        if (board == null || infos == null) {
            return;
        }
        List<Change> action = new ArrayList<>();
        for (ZegoWhiteboardMoveInfo info : infos) {
            ZegoWhiteboardRoom.Graphic graphic = board.graphics.get(info.graphicId);
            if (graphic != null && info.pos != null) {
                action.add(move(graphic, info.pos.x, info.pos.y));
            }
        }
        record(action);
    }

    private Change move(ZegoWhiteboardRoom.Graphic graphic, int x, int y) {
        ZegoWhiteboardRoom.Graphic before = graphic.copy();
        graphic.posX = x;
        graphic.posY = y;
        String userId = client.userId;
        String userName = client.userName;
        long graphicId = graphic.id;
        room.canvasToOthers(client, callback -> callback.onItemMoved(whiteboardId, graphicId, new Point(x, y), userId, userName));
        send(graphic, false);
        return new Change(before, graphic);
    }

    public void beginUpdate() {
        updating = new ArrayList<>();
    }

    /** Replaces the text of a text graphic. */
    public void editText(long graphicId, String text) {
        ZegoWhiteboardRoom.Board board = board();
        ZegoWhiteboardRoom.Graphic graphic = board == null ? null : board.graphics.get(graphicId);
        if (graphic != null) {
            ZegoWhiteboardRoom.Graphic before = graphic.copy();
            graphic.text = text == null ? "" : text;
            edited(before, graphic);
        }
    }

    /**
     * Gives an image graphic the rectangle (left, top, right, bottom) as it stands on the board, move
     * included: begin and end are stored less the graphic's move offset, so that begin plus offset
     * lands on it and later moves, which give the total offset, still come out right.
     */
    public void editImage(long graphicId, int left, int top, int right, int bottom) {
        ZegoWhiteboardRoom.Board board = board();
        ZegoWhiteboardRoom.Graphic graphic = board == null ? null : board.graphics.get(graphicId);
        if (graphic != null) {
            ZegoWhiteboardRoom.Graphic before = graphic.copy();
            graphic.begin = new Point(left - graphic.posX, top - graphic.posY);
            graphic.end = new Point(right - graphic.posX, bottom - graphic.posY);
            edited(before, graphic);
        }
    }

    /** Sends an edit and records it, in the open update if there is one. */
    private void edited(ZegoWhiteboardRoom.Graphic before, ZegoWhiteboardRoom.Graphic graphic) {
        send(graphic, false);
        Change change = new Change(before, graphic);
        if (updating != null) {
            updating.add(change);
        } else {
            List<Change> action = new ArrayList<>();
            action.add(change);
            record(action);
        }
    }

    public void endUpdate() {
        if (updating != null) {
            record(updating);
        }
        updating = null;
    }

    /** Removes the graphics with these ids (the background too, if its id is given). */
    public void deleteItems(long[] graphicIds) {
        ZegoWhiteboardRoom.Board board = board();
        if (board == null || graphicIds == null) {
            return;
        }
        List<Change> action = new ArrayList<>();
        for (long graphicId : graphicIds) {
            ZegoWhiteboardRoom.Graphic graphic = board.graphics.remove(graphicId);
            if (graphic != null) {
                action.add(new Change(graphic, null));
                sendDeleted(graphicId, false);
            }
        }
        record(action);
    }

    /** Removes every graphic of the board except the background. */
    public void clear() {
        ZegoWhiteboardRoom.Board board = board();
        if (board == null) {
            return;
        }
        List<Change> action = new ArrayList<>();
        for (ZegoWhiteboardRoom.Graphic graphic : board.graphicsInZOrder()) {
            if (graphic.type != ZegoWhiteboardRoom.BACKGROUND) {
                board.graphics.remove(graphic.id);
                action.add(new Change(graphic, null));
            }
        }
        String userId = client.userId;
        String userName = client.userName;
        room.canvasToOthers(client, callback -> callback.onClear(whiteboardId, userId, userName));
        record(action);
    }

    private void record(List<Change> action) {
        if (!action.isEmpty()) {
            undoActions.push(action);
            redoActions.clear();
        }
    }

    /** Undoes this client's last action on this board; every client of the board hears the result. */
    public int undo() {
        ZegoWhiteboardRoom.Board board = board();
        if (board == null) {
            return client.isInitialised() ? ZegoWhiteboardRoom.NO_SUCH_BOARD : ZegoWhiteboardRoom.NOT_INITIALISED;
        }
        if (undoActions.isEmpty()) {
            return NOTHING_TO_UNDO;
        }
        List<Change> action = undoActions.pop();
        for (int i = action.size() - 1; i >= 0; i--) {
            Change change = action.get(i);
            restore(board, change.before, change.after);
        }
        redoActions.push(action);
        return 0;
    }

    /** Redoes this client's last undone action on this board; every client of the board hears the result. */
    public int redo() {
        ZegoWhiteboardRoom.Board board = board();
        if (board == null) {
            return client.isInitialised() ? ZegoWhiteboardRoom.NO_SUCH_BOARD : ZegoWhiteboardRoom.NOT_INITIALISED;
        }
        if (redoActions.isEmpty()) {
            return NOTHING_TO_UNDO;
        }
        List<Change> action = redoActions.pop();
        for (Change change : action) {
            restore(board, change.after, change.before);
        }
        undoActions.push(action);
        return 0;
    }

    /** Puts state back on the board (removes the graphic for a null state) and tells every client. */
    private void restore(ZegoWhiteboardRoom.Board board, ZegoWhiteboardRoom.Graphic state, ZegoWhiteboardRoom.Graphic other) {
        if (state == null) {
            board.graphics.remove(other.id);
            sendDeleted(other.id, true);
        } else {
            ZegoWhiteboardRoom.Graphic graphic = state.copy();
            board.graphics.put(graphic.id, graphic);
            send(graphic, true);
        }
    }

    /** Sends the graphic as final to the other clients, or to every client. */
    private void send(ZegoWhiteboardRoom.Graphic graphic, boolean toAll) {
        ZegoWhiteboardRoom.Graphic snapshot = graphic.copy();
        room.canvasToOthers(toAll ? null : client, callback -> snapshot.emit(callback, whiteboardId, true));
    }

    private void sendDeleted(long graphicId, boolean toAll) {
        String userId = client.userId;
        String userName = client.userName;
        room.canvasToOthers(toAll ? null : client, callback -> callback.onItemDeleted(whiteboardId, graphicId, userId, userName));
    }

    /** Stores this client's cursor style for the cursor type (JSON: url, pox_x, pox_y, text_style). */
    public void applyCursor(int type, String cursorJson) {
        client.cursorStyles.put(type, cursorJson);
    }

    /** Places this client's cursor on this board; returns its id (0 on an unknown board). */
    public long setCursor(int type, int x, int y) {
        if (board() == null) {
            return 0;
        }
        if (cursorId == 0) {
            cursorId = room.nextGraphicId();
        }
        cursorType = type;
        sendCursor(x, y);
        return cursorId;
    }

    public void moveCursor(int x, int y) {
        if (cursorId != 0 && board() != null) {
            sendCursor(x, y);
        }
    }

    private void sendCursor(int x, int y) {
        long graphicId = cursorId;
        ZegoWhiteboardGraphicProperties properties = new ZegoWhiteboardGraphicProperties(
                0, 0, 0, false, client.userName, 0, 0, true);
        ZegoWhiteboardCursorInfo cursorInfo = cursorInfo(cursorType, client.cursorStyles.get(cursorType));
        room.canvasToOthers(client, callback -> callback.onCursorUpdated(
                whiteboardId, graphicId, properties, new Point[]{new Point(x, y)}, cursorInfo));
    }

    private static ZegoWhiteboardCursorInfo cursorInfo(int type, String cursorJson) {
        if (cursorJson == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(cursorJson);
            ZegoWhiteboardCursorInfo info = new ZegoWhiteboardCursorInfo();
            info.mUrl = json.optString("url");
            info.mCursorType = type;
            info.mPos = new Point(json.optInt("pox_x"), json.optInt("pox_y"));
            JSONObject textStyle = json.optJSONObject("text_style");
            if (textStyle != null) {
                info.mCursorText = textStyle.optString("text");
                info.mCursorTextBold = textStyle.optBoolean("bold");
                info.mCursorTextItalic = textStyle.optBoolean("italic");
                info.mCursorTextSize = textStyle.optInt("size");
                info.mCursorTextColor = textStyle.optInt("color");
                info.mCursorTextBgColor = textStyle.optInt("bg_color");
                info.mCursorTextPos = textStyle.optInt("pos");
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
