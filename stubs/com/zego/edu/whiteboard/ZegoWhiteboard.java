// Stand-in for the outside whiteboard engine, written from the library's call sites.
package com.zego.edu.whiteboard;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * One client of the in-memory room of this process. getInstance() is the app's own client, which
 * init() and unInit() start and stop; a client made with the constructor (another participant) is
 * initialised at once. Requests return a seq and are answered to the client that made them; the
 * matching events go to the other clients. Everything is posted to the main looper and read the
 * client's current callback when delivered.
 */
public class ZegoWhiteboard {
    /**
     * Everything here stays inside the process, unlike the SDK, which works through its whiteboard
     * service over the network. Each request changes the shared room at once. The answer to the
     * requesting client and the events to the other clients are queued on the main looper, rather
     * than waiting on a server round trip.
     */
    public static final String ROOM_ID = "zego_whiteboard_room";
    private static final String VERSION = "2.5.0";

    private static ZegoWhiteboard instance;
    private static final ZegoWhiteboardRoom room = ZegoWhiteboardRoom.ROOM;

    final String userId;
    final String userName;
    final Map<Integer, String> cursorStyles = new HashMap<>();
    private volatile boolean initialised;
    /** Raised by unInit, so answers posted before it are dropped. */
    private volatile int session;
    private volatile IZegoWhiteboardCallback callback;
    private volatile IZegoWhiteboardCanvasCallback canvasCallback;
    private final Map<Long, ZegoWhiteboardCanvas> canvases = new HashMap<>();
    private final Set<Integer> cancelledDownloads = Collections.synchronizedSet(new HashSet<>());
    private volatile File cacheDirectory;

    /** Another participant of the room, joined and initialised at once. */
    public ZegoWhiteboard(String userId, String userName) {
        this(userId, userName, true);
    }

    private ZegoWhiteboard(String userId, String userName, boolean initialised) {
        this.userId = userId;
        this.userName = userName;
        this.initialised = initialised;
        room.join(this);
    }

    public static synchronized ZegoWhiteboard getInstance() {
        if (instance == null) {
            instance = new ZegoWhiteboard("local", "local", false);
        }
        return instance;
    }

    public static void init() {
        ZegoWhiteboard client = getInstance();
        client.initialised = true;
        int seq = room.nextSeq();
        client.post(callback -> callback.onInit(seq, 0));
    }

    public static void unInit() {
        ZegoWhiteboard client = getInstance();
        client.initialised = false;
        client.session++;
    }

    public static int checkWhiteboardViewVersion(String version) {
        return VERSION.equals(version) ? 0 : ZegoWhiteboardRoom.VERSION_REFUSED;
    }

    /** The room's server-pushed state: each non-null value is stored and pushed to every initialised client. */
    public static void setRoomState(Integer status, String whiteboardAuthJson, String graphicAuthJson) {
        synchronized (room) {
            if (status != null) {
                room.status = status;
            }
            if (whiteboardAuthJson != null) {
                room.whiteboardAuthJson = whiteboardAuthJson;
            }
            if (graphicAuthJson != null) {
                room.graphicAuthJson = graphicAuthJson;
            }
        }
        for (ZegoWhiteboard client : room.clientsExcept(null)) {
            if (status != null) {
                client.post(callback -> callback.onRoomStatusChanged(ROOM_ID, status));
            }
            if (whiteboardAuthJson != null) {
                client.post(callback -> callback.onWhiteboardAuthChanged(whiteboardAuthJson));
            }
            if (graphicAuthJson != null) {
                client.post(callback -> callback.onWhiteboardGraphicAuthChanged(graphicAuthJson));
            }
        }
    }

    boolean isInitialised() {
        return initialised;
    }

    void post(Consumer<IZegoWhiteboardCallback> event) {
        int postedSession = session;
        new Handler(Looper.getMainLooper()).post(() -> {
            IZegoWhiteboardCallback current = callback;
            if (session == postedSession && current != null) {
                event.accept(current);
            }
        });
    }

    void postCanvas(Consumer<IZegoWhiteboardCanvasCallback> event) {
        int postedSession = session;
        new Handler(Looper.getMainLooper()).post(() -> {
            IZegoWhiteboardCanvasCallback current = canvasCallback;
            if (session == postedSession && current != null) {
                event.accept(current);
            }
        });
    }

    public void setCallback(IZegoWhiteboardCallback callback) {
        this.callback = callback;
    }

    public void setCanvasCallback(IZegoWhiteboardCanvasCallback canvasCallback) {
        this.canvasCallback = canvasCallback;
    }

    public synchronized ZegoWhiteboardCanvas getCanvas(long whiteboardId) {
        return canvases.computeIfAbsent(whiteboardId, id -> new ZegoWhiteboardCanvas(this, id));
    }

    public ZegoWhiteboardModel createModel(int mode) {
        return new ZegoWhiteboardModel();
    }

    /** The board of a request, or null; error() says why not. */
    private ZegoWhiteboardRoom.Board board(long whiteboardId) {
        return initialised ? room.boards.get(whiteboardId) : null;
    }

    private int error(ZegoWhiteboardRoom.Board board) {
        return !initialised ? ZegoWhiteboardRoom.NOT_INITIALISED : board == null ? ZegoWhiteboardRoom.NO_SUCH_BOARD : 0;
    }

    public int create(ZegoWhiteboardModel model, boolean setDefault, int width, int height) {
        int seq = room.nextSeq();
        if (!initialised) {
            ZegoWhiteboardModel answer = model.copy();
            post(callback -> callback.onCreate(seq, ZegoWhiteboardRoom.NOT_INITIALISED, answer));
            return seq;
        }
        ZegoWhiteboardModel created = room.addBoard(model).model.copy();
        post(callback -> callback.onCreate(seq, 0, created.copy()));
        room.toOthers(this, callback -> callback.onAdded(created.copy()));
        return seq;
    }

    public int destroy(long whiteboardId) {
        int seq = room.nextSeq();
        int error = error(board(whiteboardId));
        if (error == 0) {
            room.boards.remove(whiteboardId);
            room.toOthers(this, callback -> callback.onRemoved(whiteboardId));
        }
        post(callback -> callback.onDestroy(seq, error, whiteboardId));
        return seq;
    }

    /** Brings the board to the front. */
    public int switchModel(long whiteboardId) {
        int seq = room.nextSeq();
        ZegoWhiteboardRoom.Board board = board(whiteboardId);
        int error = error(board);
        long zOrder = 0;
        if (error == 0) {
            zOrder = board.model.zOrder = room.nextBoardZOrder();
            long newZOrder = zOrder;
            room.toOthers(this, callback -> callback.onWhiteBoardZOrderChanged(whiteboardId, newZOrder));
        }
        long answerZOrder = zOrder;
        post(callback -> callback.onSetWhiteBoardZOrder(seq, error, whiteboardId, answerZOrder));
        return seq;
    }

    public int getList() {
        int seq = room.nextSeq();
        int error = initialised ? 0 : ZegoWhiteboardRoom.NOT_INITIALISED;
        ZegoWhiteboardModel[] models = new ZegoWhiteboardModel[0];
        if (error == 0) {
            models = room.boards.values().stream().map(board -> board.model.copy()).toArray(ZegoWhiteboardModel[]::new);
        }
        ZegoWhiteboardModel[] answer = models;
        post(callback -> callback.onGetList(seq, error, answer));
        return seq;
    }

    /** Stores extra (null as "") as the board's h5 extra. */
    public int appendH5Extra(long whiteboardId, String extra) {
        int seq = room.nextSeq();
        String text = extra == null ? "" : extra;
        ZegoWhiteboardRoom.Board board = board(whiteboardId);
        int error = error(board);
        if (error == 0) {
            board.model.h5Extra = text;
            room.toOthers(this, callback -> callback.onH5ExtraAppended(whiteboardId, text));
        }
        post(callback -> callback.onAppendH5Extra(seq, error, whiteboardId));
        post(callback -> callback.onAppendH5Extra2(seq, error, whiteboardId, text));
        return seq;
    }

    /** Stores the board's scroll percents and step; a failure answers with the last good values. */
    public int scrollCanvas(long whiteboardId, float horizontalPercent, float verticalPercent, int step) {
        int seq = room.nextSeq();
        ZegoWhiteboardRoom.Board board = board(whiteboardId);
        ZegoWhiteboardRoom.Board known = room.boards.get(whiteboardId);
        int error = error(board);
        if (error == 0) {
            board.model.horizontalScrollPercent = horizontalPercent;
            board.model.verticalScrollPercent = verticalPercent;
            board.model.pptStep = step;
            room.toOthers(this, callback -> callback.onCanvasScrolled(whiteboardId, horizontalPercent, verticalPercent, step));
        }
        float h = known == null ? horizontalPercent : known.model.horizontalScrollPercent;
        float v = known == null ? verticalPercent : known.model.verticalScrollPercent;
        int s = known == null ? step : known.model.pptStep;
        post(callback -> callback.onScrollCanvas(seq, error, whiteboardId, h, v, s));
        return seq;
    }

    /** Stores copies of the scale values; a failure answers with the last good values. */
    public void scaleCanvas(long whiteboardId, ZegoWhiteboardScale scale) {
        int seq = room.nextSeq();
        ZegoWhiteboardRoom.Board board = board(whiteboardId);
        ZegoWhiteboardRoom.Board known = room.boards.get(whiteboardId);
        int error = error(board);
        float factor = scale.mScaleFactor;
        float x = scale.mXOffsetPercent;
        float y = scale.mYOffsetPercent;
        if (error == 0) {
            board.model.scaleFactor = factor;
            board.model.xOffsetPercent = x;
            board.model.yOffsetPercent = y;
            room.toOthers(this, callback -> callback.onCanvasScaled(whiteboardId, x, y, factor));
        }
        float answerX = known == null ? x : known.model.xOffsetPercent;
        float answerY = known == null ? y : known.model.yOffsetPercent;
        float answerFactor = known == null ? factor : known.model.scaleFactor;
        post(callback -> callback.onScaleCanvas(seq, error, whiteboardId, answerX, answerY, answerFactor));
    }

    public ZegoWhiteboardScale getScaleFactor(long whiteboardId) {
        ZegoWhiteboardRoom.Board board = room.boards.get(whiteboardId);
        if (board == null) {
            return null;
        }
        ZegoWhiteboardScale scale = new ZegoWhiteboardScale();
        scale.mScaleFactor = board.model.scaleFactor;
        scale.mXOffsetPercent = board.model.xOffsetPercent;
        scale.mYOffsetPercent = board.model.yOffsetPercent;
        return scale;
    }

    /** Replays every graphic of the board to this client, in z-order and finished; coordinates are unchanged. */
    public void loadCurrentGraphics(long whiteboardId, float widthRatio, float heightRatio) {
        ZegoWhiteboardRoom.Board board = board(whiteboardId);
        if (board == null) {
            return;
        }
        for (ZegoWhiteboardRoom.Graphic graphic : board.graphicsInZOrder()) {
            postCanvas(callback -> graphic.emit(callback, whiteboardId, true));
        }
    }

    /**
     * In this stub, width and height are ignored and nothing is resized. The call only reports
     * whether the client is initialised and the board exists, whereas the SDK applies the new size
     * to the board's canvas.
     */
    public int resize(long whiteboardId, int width, int height) {
        return error(board(whiteboardId));
    }

    /**
     * The viewport size is ignored here in the same way. The return value only reflects
     * initialisation and whether the board exists.
     */
    public int setViewportSize(long whiteboardId, int width, int height) {
        return error(board(whiteboardId));
    }

    public boolean canOperateGraphic(int operation, long whiteboardId, String graphicIdList) {
        return room.canOperate(operation);
    }

    public int setCacheDirectory(String directory) {
        if (directory == null || directory.isEmpty()) {
            return ZegoWhiteboardRoom.PARAM_ERROR;
        }
        File folder = new File(directory);
        if (!folder.mkdirs() && !folder.isDirectory() || !folder.canWrite()) {
            return ZegoWhiteboardRoom.FOLDER_ERROR;
        }
        cacheDirectory = folder;
        return 0;
    }

    public void clearCache() {
        File[] files = cacheDirectory == null ? null : cacheDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Copies the file into the cache folder; answers once with a file:// url, the hash and a file id. */
    public int uploadFile(String path, int type) {
        int seq = room.nextSeq();
        int error = !initialised ? ZegoWhiteboardRoom.NOT_INITIALISED : !cacheUsable() ? ZegoWhiteboardRoom.CACHE_ERROR : 0;
        File cached = null;
        if (error == 0) {
            try (InputStream input = new FileInputStream(path)) {
                cached = copyIntoCache(input, extension(path));
            } catch (IOException | RuntimeException e) {
                error = ZegoWhiteboardRoom.BAD_ADDRESS;
            }
        }
        int answerError = error;
        String hash = cached == null ? "" : hashOf(cached);
        String url = cached == null ? "" : "file://" + cached.getPath();
        // Only one answer is posted, with rate fixed at 1 on success and 0 on failure. The SDK can
        // instead report progress values in between before the upload finishes.
        post(callback -> callback.onUploadFile(seq, answerError, answerError == 0, answerError == 0 ? 1f : 0f, hash, url, hash));
        return seq;
    }

    /** Fetches a file:// url, a plain path or an http(s) url into the cache folder; answers once. */
    public int downloadFile(String url, String hash, int type) {
        int seq = room.nextSeq();
        int error = !initialised ? ZegoWhiteboardRoom.NOT_INITIALISED : !cacheUsable() ? ZegoWhiteboardRoom.CACHE_ERROR
                : url == null ? ZegoWhiteboardRoom.BAD_ADDRESS : 0;
        if (error != 0) {
            answerDownload(seq, error, null);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            new Thread(() -> {
                File cached = fetch(url);
                answerDownload(seq, cached == null ? ZegoWhiteboardRoom.BAD_ADDRESS : 0, cached);
            }).start();
        } else {
            String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
            File cached = null;
            try (InputStream input = new FileInputStream(path)) {
                cached = copyIntoCache(input, extension(path));
            } catch (IOException | RuntimeException ignored) {
            }
            answerDownload(seq, cached == null ? ZegoWhiteboardRoom.BAD_ADDRESS : 0, cached);
        }
        return seq;
    }

    public void cancelDownloadFile(int seq) {
        cancelledDownloads.add(seq);
    }

    private void answerDownload(int seq, int error, File cached) {
        String path = cached == null ? "" : cached.getPath();
        post(callback -> {
            if (!cancelledDownloads.remove(seq)) {
                callback.onDownloadFile(seq, error, error == 0, error == 0 ? 1f : 0f, path);
            }
        });
    }

    private File fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream input = connection.getInputStream()) {
                return copyIntoCache(input, extension(new URL(url).getPath()));
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean cacheUsable() {
        File folder = cacheDirectory;
        return folder != null && (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
    }

    /** Writes the stream into the cache folder under its SHA-1 hex, keeping the extension. */
    private File copyIntoCache(InputStream input, String extension) throws IOException {
        File temporary = File.createTempFile("incoming", ".tmp", cacheDirectory);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try (InputStream digesting = new DigestInputStream(input, digest);
                 OutputStream output = Files.newOutputStream(temporary.toPath())) {
                byte[] buffer = new byte[8192];
                for (int read; (read = digesting.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            File cached = new File(cacheDirectory, hex + extension);
            Files.move(temporary.toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return cached;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            temporary.delete();
        }
    }

    private static String hashOf(File cached) {
        String name = cached.getName();
        int dot = name.indexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static String extension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }
}
