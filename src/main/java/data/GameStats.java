package data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.Prefs;
import app.util.Utility;
import game.PuzzleSection;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.ui.components.ProgressCallback;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import util.UserInfo;

/**
 * The player's game data: coins, stars, the state of each puzzle, ad counters and the account
 * kept on the device, saved as JSON in the app's files folder; plus the puzzle catalog, read
 * from the catalog asset. There is no game server: everything stays on the device.
 */
public class GameStats {

    /** Told when the list of sections changes, so the list screen can redraw. */
    public interface DataListener {
        void onSectionAdded(String categoryUuid, int itemPosition, int itemType);
        void onSectionRemoved(String categoryUuid, int fromPosition, int toPosition);
        void onSectionChanged(String categoryUuid, int fromPosition, int toPosition);
        void onMajorChange();
    }

    public static final String CATALOG_ASSET = "assets/puzzleList/puzzleList.json";
    /** The catalog section that also lists the player's own puzzles. */
    public static final String OWN_SECTION_UUID = "0E5C6F3A-7D1B-4A8E-9C2F-3B6D8A1E4F70";
    /** The "Continue playing" section, whose puzzles are the games in progress. */
    public static final String HISTORY_SECTION_UUID = "E777052E-BE76-49E8-B994-5A06544D138B";

    private static GameStats instance;

    private final Context context;
    private volatile boolean loaded = false;
    private JSONObject state = new JSONObject();
    private final ArrayList<PuzzleItem> sections = new ArrayList<>();
    /**
     * Copy-on-write, so a listener may add or remove listeners while being told of a change.
     */
    private final CopyOnWriteArrayList<DataListener> listeners = new CopyOnWriteArrayList<>();
    private long lastUpdateTime = 0;

    private GameStats(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GameStats getInstance() {
        return instance;
    }

    /**
     * The instance, loaded first if it is not yet.
     */
    public static synchronized GameStats getInstance(Context context) {
        // A different application context, or an instance that is not loaded yet, reads everything
        // again.
        if (instance == null || !instance.loaded || instance.context != context.getApplicationContext()) {
            load(context, null);
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static boolean isLoaded() {
        return instance != null && instance.loaded;
    }

    /**
     * Reads the saved player state and the puzzle catalog, reporting steps 2, 4, 6 and 8.
     */
    public static synchronized GameStats load(Context context, ProgressCallback progress) {
        // The same application context keeps the instance, so its listeners survive a reload.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GameStats(context);
        }
        // State must be read before the catalog: readCatalog applies it to every item and builds
        // the own puzzles from it.
        instance.readState();
        report(progress, 2);
        instance.readCatalog();
        report(progress, 6);
        // Set even when a read failed, since both reads log and swallow their errors; getInstance
        // then does not read again.
        instance.loaded = true;
        report(progress, 8);
        return instance;
    }

    /** Rewarded videos may be offered for the puzzle rewards unless the setting turns them off. */
    public static boolean isRewardEnabled() {
        return instance != null && Prefs.getInstance(instance.context).getBoolean("puzzleRewardEnabled", true);
    }

    private static void report(ProgressCallback progress, int step) {
        if (progress != null) progress.onProgress(step);
    }

    /**
     * There is no catalog server: the catalog asset read at load is current, so this only marks it
     * updated (steps 1 to 3), tells the listeners and then the callback (true).
     */
    public void fetch(ResultCallback callback, ProgressCallback progress) {
        report(progress, 1);
        lastUpdateTime = new Date().getTime();
        report(progress, 2);
        for (DataListener listener : listeners) listener.onMajorChange();
        report(progress, 3);
        if (callback != null) callback.onResult(true);
    }

    private String getStateFilePath() {
        return Utility.getPuzzleUserDataFilesPath(context) + "/gameStats.json";
    }

    private synchronized void readState() {
        try {
            String text = Utility.getFileContent(getStateFilePath());
            // An empty file, like a missing or unreadable one, starts from an empty state, which
            // the next save writes over the file.
            state = text.length() > 0 ? new JSONObject(text) : new JSONObject();
        } catch (Exception e) {
            Utility.logException(e);
            state = new JSONObject();
        }
    }

    private synchronized void readCatalog() {
        try {
            JSONArray list = Utility.readJsonAssetFile(context, CATALOG_ASSET, "").getJSONArray("sections");
            // Cleared so that a second load does not list every section twice.
            sections.clear();
            for (int i = 0; i < list.length(); i++) {
                // Top-level entries are built as sections, which getSection's cast relies on;
                // their direct children are not sub items.
                PuzzleItem section = new PuzzleSection(list.getJSONObject(i));
                applyState(section);
                sections.add(section);
            }
            JSONArray own = state.optJSONArray("ownPuzzles");
            for (int i = 0; own != null && i < own.length(); i++) {
                PuzzleItem item = new PuzzleItem(own.getJSONObject(i));
                applyState(item);
                // The catalog must contain the own section; without it the exception lands in the
                // catch below and no own puzzle is listed.
                getSection(OWN_SECTION_UUID).getChildren().add(item);
            }
            // Only set when the whole catalog was read.
            lastUpdateTime = new Date().getTime();
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    private void applyState(PuzzleItem item) {
        JSONObject puzzles = state.optJSONObject("puzzles");
        // Saved state is keyed by UUID as written by store; items without an entry keep their
        // catalog defaults.
        if (puzzles != null && puzzles.has(item.getUuid())) {
            item.applyState(puzzles.optJSONObject(item.getUuid()));
        }
        // Packs are walked down, so puzzles inside them get their state too.
        for (PuzzleItem child : item.getChildren()) applyState(child);
    }

    private synchronized void save() {
        try {
            Utility.writeFileContent(getStateFilePath(), state.toString());
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    /** Keeps the item's state, saves, and tells the listeners about its sections and the history. */
    private synchronized void store(PuzzleItem item) {
        try {
            JSONObject puzzles = state.optJSONObject("puzzles");
            if (puzzles == null) {
                puzzles = new JSONObject();
                state.put("puzzles", puzzles);
            }
            // The item's full state replaces any earlier entry under its UUID.
            puzzles.put(item.getUuid(), item.getState());
        } catch (JSONException e) {
            Utility.logException(e);
        }
        save();
        for (int i = 0; i < sections.size(); i++) {
            // The history section is always told, since its puzzles follow from progress, which
            // any store may change.
            if (contains(sections.get(i), item.getUuid()) || sections.get(i).getUuid().equalsIgnoreCase(HISTORY_SECTION_UUID)) {
                for (DataListener listener : listeners) listener.onSectionChanged(sections.get(i).getUuid(), i, i);
            }
        }
    }

    private static boolean contains(PuzzleItem parent, String uuid) {
        for (PuzzleItem child : parent.getChildren()) {
            if (child.getUuid().equalsIgnoreCase(uuid) || contains(child, uuid)) return true;
        }
        return false;
    }

    /**
     * Depth-first, a parent before its children; the first match in section order wins.
     */
    private static PuzzleItem find(ArrayList<PuzzleItem> items, String uuid) {
        for (PuzzleItem item : items) {
            if (item.getUuid().equalsIgnoreCase(uuid)) return item;
            PuzzleItem found = find(item.getChildren(), uuid);
            if (found != null) return found;
        }
        return null;
    }

    public void addDataListener(DataListener listener) {
        // Adding the same listener twice would otherwise tell it of every change twice.
        listeners.addIfAbsent(listener);
    }

    public void removeDataListener(DataListener listener) {
        listeners.remove(listener);
    }

    /** Wall-clock millis of the last catalog read. */
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * The sections of the list; with onlyAvailable, the disabled or consumed ones are left out.
     */
    public synchronized ArrayList<PuzzleItem> getPuzzleItems(boolean onlyAvailable) {
        // A new list, so callers may change it; the items in it are the ones GameStats keeps.
        ArrayList<PuzzleItem> result = new ArrayList<>();
        for (PuzzleItem section : sections) {
            if (!onlyAvailable || section.isAvailable()) result.add(section);
        }
        return result;
    }

    public synchronized PuzzleSection getSection(String uuid) {
        for (PuzzleItem section : sections) {
            if (section.getUuid().equalsIgnoreCase(uuid)) return (PuzzleSection) section;
        }
        return null;
    }

    /** Any puzzle, pack or section with this UUID, or null. */
    public synchronized PuzzleItem findPuzzleItem(String uuid) {
        return find(sections, uuid);
    }

    /** The puzzles with a saved game, for the history screen. */
    public synchronized ArrayList<PuzzleItem> getHistoryItems() {
        ArrayList<PuzzleItem> result = new ArrayList<>();
        for (PuzzleItem section : sections) collectInProgress(section, result);
        return result;
    }

    private static void collectInProgress(PuzzleItem parent, ArrayList<PuzzleItem> result) {
        for (PuzzleItem child : parent.getChildren()) {
            // PuzzleItem keeps Object equality, so this skips only the same object reached a
            // second time.
            if (child.getProgress() > 0 && !result.contains(child)) result.add(child);
            collectInProgress(child, result);
        }
    }

    /** Keeps the state of an item changed by its caller (disabled, consumed). */
    public void updatePuzzleItem(PuzzleItem item) {
        // The item may be a copy, such as one from fromBundle; its state is copied onto the
        // catalog object so the list shows it.
        PuzzleItem own = findPuzzleItem(item.getUuid());
        if (own != null && own != item) own.applyState(item.getState());
        store(item);
    }

    /** Remembers the saved game of a puzzle: progress in percent, metaData path, rotation. */
    public void saveProgress(String uuid, int progress, String style, boolean rotating) {
        PuzzleItem item = findPuzzleItem(uuid);
        if (item != null) {
            item.setProgress(progress, style, rotating);
            store(item);
        }
    }

    /** A finished puzzle: marks it solved, clears its saved game and adds the rewards. */
    public void setPuzzleSolved(String uuid, int coins, int stars) {
        // Progress goes back to 0 so the puzzle leaves the history; unlocked stays true.
        PuzzleItem item = findPuzzleItem(uuid);
        if (item != null) {
            item.setSolved(true);
            item.setProgress(0, "", false);
            store(item);
        }
        // The rewards are added even when the UUID is not in the catalog.
        addCoins(coins);
        addStars(stars);
    }

    /** A bought puzzle stays open. */
    public void unlockPuzzle(String uuid) {
        PuzzleItem item = findPuzzleItem(uuid);
        if (item != null) {
            item.setUnlocked(true);
            store(item);
        }
    }

    /**
     * A puzzle made from the player's picture, stored as <uuid>.jpg in the player's data folder
     * (old downloads are cleaned from the images folder); it is kept with the player's state and
     * listed in the own puzzles section.
     */
    public PuzzleItem addOwnPuzzle(String uuid, String name) {
        PuzzleItem item = null;
        synchronized (this) {
            try {
                String image = Utility.getPuzzleUserDataFilesPath(context) + "/" + uuid + ".jpg";
                JSONObject json = new JSONObject().put("uuid", uuid).put("name", name).put("own", true)
                        .put("image", image).put("thumbnail", image);
                if (!state.has("ownPuzzles")) state.put("ownPuzzles", new JSONArray());
                state.getJSONArray("ownPuzzles").put(json);
                // Saved before the item joins the section; the own section must exist, as only
                // JSONException is caught here.
                save();
                item = new PuzzleItem(json);
                getSection(OWN_SECTION_UUID).getChildren().add(item);
            } catch (JSONException e) {
                Utility.logException(e);
            }
        }
        // Listeners are told outside the lock, so their callbacks do not run while it is held.
        for (DataListener listener : listeners) listener.onMajorChange();
        return item;
    }

    /**
     * Clears a puzzle from the list: its saved game files and its progress and solved state; an
     * own puzzle is removed with its picture.
     */
    public void deletePuzzle(String uuid) {
        PuzzleItem item = findPuzzleItem(uuid);
        if (item != null && item.isOwn()) {
            synchronized (this) {
                JSONArray own = state.optJSONArray("ownPuzzles");
                // Walks backwards so removing an entry does not shift the ones still to be
                // checked; every copy of the UUID goes.
                for (int i = own.length() - 1; i >= 0; i--) {
                    if (own.optJSONObject(i).optString("uuid").equalsIgnoreCase(uuid)) own.remove(i);
                }
                getSection(OWN_SECTION_UUID).getChildren().remove(item);
            }
            Utility.deleteFileOrDirectory(item.getImagePath(context, false));
            for (DataListener listener : listeners) listener.onMajorChange();
        }
        if (item != null) {
            // Uses the saved style and rotation, so it must run before setProgress clears them;
            // the whole folder of the saved game goes.
            Utility.deleteFileOrDirectory(new File(PuzzleBoardView.buildStateFilePath(context, item.getStyle(), item.isRotating(), uuid)).getParent());
            item.setProgress(0, "", false);
            item.setSolved(false);
            // An own puzzle also gets a state entry here, although it is no longer listed.
            store(item);
        }
    }

    public synchronized int getCoins() {
        return state.optInt("coins", 0);
    }

    public synchronized void addCoins(int coins) {
        // A negative amount lowers the balance without the check that spendCoins makes.
        put("coins", getCoins() + coins);
    }

    /** Takes the coins if there are enough; false leaves the balance as it is. */
    public synchronized boolean spendCoins(int coins) {
        // Check and take happen under one lock, so two spends cannot both pass on the same
        // balance.
        if (coins > getCoins()) return false;
        put("coins", getCoins() - coins);
        return true;
    }

    public synchronized int getStars() {
        return state.optInt("stars", 0);
    }

    public synchronized void addStars(int stars) {
        put("stars", getStars() + stars);
    }

    /** The score is the stars earned. */
    public int getTotalScore() {
        return getStars();
    }

    public synchronized int getSolvedCount() {
        int count = 0;
        JSONObject puzzles = state.optJSONObject("puzzles");
        if (puzzles != null) {
            for (Iterator<String> keys = puzzles.keys(); keys.hasNext(); ) {
                if (puzzles.optJSONObject(keys.next()).optBoolean("solved")) count++;
            }
        }
        return count;
    }

    /** True once any puzzle was played or solved. */
    public synchronized boolean hasProgress() {
        JSONObject puzzles = state.optJSONObject("puzzles");
        if (puzzles != null) {
            for (Iterator<String> keys = puzzles.keys(); keys.hasNext(); ) {
                JSONObject puzzle = puzzles.optJSONObject(keys.next());
                if (puzzle.optInt("progress") > 0 || puzzle.optBoolean("solved")) return true;
            }
        }
        return false;
    }

    /** A reward booster is active, so no video is offered to double a reward. */
    public boolean isBoosterUsed() {
        return Prefs.getInstance(context).getBoolean("hasActiveRewardBooster", false);
    }

    public synchronized boolean isAdFree() {
        return state.optBoolean("adFree", false);
    }

    /**
     * Every change writes the whole state file.
     */
    private synchronized void put(String key, Object value) {
        try {
            state.put(key, value);
        } catch (JSONException e) {
            Utility.logException(e);
        }
        save();
    }

    private synchronized void count(String key) {
        // A missing counter counts as 0, so the first call stores 1.
        put(key, state.optInt(key, 0) + 1);
    }

    /** Opened banner and native ads over loaded ones; 0 before any ad loaded. */
    public synchronized double getAdClickRate() {
        int loads = state.optInt("bannerAdLoaded") + state.optInt("nativeAdLoaded");
        int opens = state.optInt("bannerAdOpened") + state.optInt("nativeAdOpened");
        // The cast avoids integer division: 3 opens over 60 loads give 0.05, not 0.
        return loads == 0 ? 0 : (double) opens / loads;
    }

    public void onBannerAdLoaded() {
        count("bannerAdLoaded");
    }

    public void onBannerAdOpened() {
        count("bannerAdOpened");
    }

    public void onNativeAdLoaded() {
        count("nativeAdLoaded");
    }

    public void onNativeAdOpened() {
        count("nativeAdOpened");
    }

    public void onRewardedAdLoaded() {
        count("rewardedAdLoaded");
    }

    public void onRewardedAdRewarded() {
        count("rewardedAdRewarded");
    }

    public void onInterstitialAdShown() {
        count("interstitialAdShown");
    }

    public synchronized UserInfo getCurrentUser() {
        JSONObject user = state.optJSONObject("user");
        return user == null ? null : UserInfo.fromJson(user);
    }

    public boolean isSignedIn() {
        return getCurrentUser() != null;
    }

    public String getUserName() {
        UserInfo user = getCurrentUser();
        return user == null ? "" : user.getDisplayName();
    }

    public void saveUser(UserInfo user) {
        try {
            put("user", user.toJson());
        } catch (JSONException e) {
            Utility.logException(e);
        }
    }

    /** The account lives on this device: the user that saveUser kept is signed in; the callback gets whether one is. */
    public void signIn(ResultCallback callback) {
        if (callback != null) callback.onResult(isSignedIn());
    }

    /**
     * The account lives on this device, so there is no session to end and the user is kept (a
     * log-out forgets them with resetStats); the callback gets true.
     */
    public void signOut(ResultCallback callback) {
        if (callback != null) callback.onResult(true);
    }

    /** The account lives only on this device, so deleting it is signing out; the callback gets true. */
    public void deleteUser(ResultCallback callback) {
        signOut(callback);
    }

    /** Deletes the saved games of this device. */
    public void clearLocalData() {
        Utility.deleteFileOrDirectory(Utility.getPuzzleHistoryFilesPath(context));
    }

    /** Starts the player over: no coins, stars or puzzle state, and tells the listeners. */
    public void resetStats() {
        synchronized (this) {
            // The user, the own puzzles and the ad counters go with the state; the own section
            // keeps its items in memory until the next load.
            state = new JSONObject();
            save();
            for (PuzzleItem section : sections) reset(section);
        }
        for (DataListener listener : listeners) listener.onMajorChange();
    }

    private static void reset(PuzzleItem item) {
        // An empty state sets every field to its default; disabled falls back to the catalog
        // value.
        item.applyState(new JSONObject());
        for (PuzzleItem child : item.getChildren()) reset(child);
    }

    /** One line for the menu: who is signed in and what they have. */
    public String getAccountSummary() {
        UserInfo user = getCurrentUser();
        String who = user == null ? "" : user.getDisplayName() + " (" + user.getProvider() + "), ";
        return who + "coins: " + getCoins() + ", stars: " + getStars() + ", solved: " + getSolvedCount();
    }
}
