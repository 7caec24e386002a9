package data;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.util.Utility;
import game.PuzzleInfo;
import game.PuzzleSection;

/**
 * One entry of the puzzle catalog: a puzzle, or a pack of puzzles when it has children. The
 * catalog fields come from the catalog asset's JSON; progress, style, rotation, solved, unlocked,
 * disabled and consumed are the player's state, applied by GameStats.
 */
public class PuzzleItem {

    protected final JSONObject json;
    private final ArrayList<PuzzleItem> children = new ArrayList<>();
    private boolean subItem;

    private int progress;
    private String style = "";
    private boolean rotating;
    private boolean solved;
    private boolean unlocked;
    private int disabled;
    private boolean consumed;

    public PuzzleItem(JSONObject json) {
        this.json = json;
        JSONArray list = json.optJSONArray("children");
        for (int i = 0; list != null && i < list.length(); i++) {
            PuzzleItem child = new PuzzleItem(list.optJSONObject(i));
            // During a PuzzleSection's super call, instanceof already sees PuzzleSection, so a
            // section's children are not sub items, while a pack's children are.
            child.subItem = !(this instanceof PuzzleSection);
            children.add(child);
        }
        // The catalog value; applyState later prefers a saved value over it.
        disabled = json.optInt("disabled", 0);
    }

    /**
     * The catalog item for the record's UUID, with the player's state; null when unknown.
     */
    public static PuzzleItem fromInfo(PuzzleInfo info, Context context) {
        // May load GameStats first; null when the UUID is not in the catalog.
        return GameStats.getInstance(context).findPuzzleItem(info.getUuid());
    }

    /**
     * Reads back an item written by toBundle, state included.
     */
    public static PuzzleItem fromBundle(Bundle bundle) {
        try {
            // The result is a separate object from the catalog one; updatePuzzleItem copies its
            // state back.
            PuzzleItem item = new PuzzleItem(new JSONObject(bundle.getString("json")));
            item.applyState(new JSONObject(bundle.getString("state")));
            return item;
        } catch (JSONException e) {
            Utility.logException(e);
            return null;
        }
    }

    /**
     * The item as intent extras: its catalog JSON and its player state.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // The UUID also goes on its own, so it can be read without parsing the JSON.
        bundle.putString("uuid", getUuid());
        bundle.putString("json", json.toString());
        bundle.putString("state", getState().toString());
        return bundle;
    }

    void applyState(JSONObject state) {
        // Missing keys give defaults, so an empty object resets the item.
        progress = state.optInt("progress", 0);
        style = state.optString("style", "");
        rotating = state.optBoolean("rotating", false);
        solved = state.optBoolean("solved", false);
        unlocked = state.optBoolean("unlocked", false);
        // A saved disabled value wins; without one, the catalog's is kept.
        disabled = state.optInt("disabled", json.optInt("disabled", 0));
        consumed = state.optBoolean("consumed", false);
    }

    JSONObject getState() {
        JSONObject state = new JSONObject();
        try {
            state.put("progress", progress);
            state.put("style", style);
            state.put("rotating", rotating);
            state.put("solved", solved);
            state.put("unlocked", unlocked);
            state.put("disabled", disabled);
            state.put("consumed", consumed);
        } catch (JSONException e) {
            Utility.logException(e);
        }
        return state;
    }

    public String getUuid() {
        return json.optString("uuid", "");
    }

    public String getName() {
        return json.optString("name", "");
    }

    /** Name used in analytics events; the catalog's eventName, else the name. */
    public String getEventName() {
        return json.optString("eventName", getName());
    }

    public String getAuthor() {
        return json.optString("author", "");
    }

    public String getInfo() {
        return json.optString("info", "");
    }

    /** Price in coins; 0 is free. */
    public int getPrice() {
        return json.optInt("price", 0);
    }

    /** "" for a plain puzzle; cameraCrop, galleryCrop or oldDailyPuzzles for the special items. */
    public String getImageSource() {
        return json.optString("imageSource", "");
    }

    public int getPaletteColor() {
        // Parsed as a long because ARGB hex with a high alpha does not fit an int: FF3F51B5 is
        // 4282339765, which the cast turns into the int color -12627531.
        return (int) Long.parseLong(json.optString("paletteColor", "FF3F51B5"), 16);
    }

    /** The piece layout the catalog suggests for a fresh game (a metaData path), or "". */
    public String getSecondaryStyle() {
        return json.optString("secondaryStyle", "");
    }

    /** Where the picture is fetched from when it is not stored locally; "" for asset pictures. */
    public String getDownloadUrl() {
        return json.optString("downloadUrl", "");
    }

    public ArrayList<PuzzleItem> getChildren() {
        return children;
    }

    /** True for a puzzle inside a pack. */
    public boolean isSubItem() {
        return subItem;
    }

    public boolean isNew() {
        return json.optBoolean("new", false);
    }

    public boolean isMystery() {
        return json.optBoolean("mystery", false);
    }

    public boolean isRewardEligible() {
        return json.optBoolean("rewardEligible", false);
    }

    public boolean shouldShowInterstitial() {
        return json.optBoolean("interstitial", false);
    }

    /** A bonus puzzle that stays closed until it is unlocked. */
    public boolean isLocked() {
        return json.optBoolean("locked", false);
    }

    /** Bought, or already played. */
    public boolean isUnlocked() {
        return unlocked;
    }

    /** A puzzle made from the player's own picture. */
    public boolean isOwn() {
        return json.optBoolean("own", false);
    }

    /** An own puzzle, a game in progress or a solved puzzle can be cleared from the list. */
    public boolean isDeletable() {
        // Matches what deletePuzzle clears: the own puzzle, the saved game and the solved mark.
        return isOwn() || progress > 0 || solved;
    }

    public boolean isAvailable() {
        return disabled == 0 && !consumed;
    }

    /** Percent of the pieces placed in the saved game; 0 when there is none. */
    public int getProgress() {
        return progress;
    }

    /** The metaData path of the saved game, or "". */
    public String getStyle() {
        return style;
    }

    public boolean isRotating() {
        return rotating;
    }

    public boolean isSolved() {
        return solved;
    }

    void setProgress(int progress, String style, boolean rotating) {
        this.progress = progress;
        this.style = style;
        this.rotating = rotating;
        // Any saved game unlocks the puzzle; going back to 0 never locks it again.
        if (progress > 0) unlocked = true;
    }

    void setSolved(boolean solved) {
        this.solved = solved;
    }

    void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    /**
     * The picture to cut: an asset path (the best size for the screen when bestSize), or the
     * downloaded copy in the images folder.
     */
    public String getImagePath(Context context, boolean bestSize) {
        String image = json.optString("image", "");
        // No picture in the catalog means a downloaded one, stored by UUID.
        if (image.length() == 0) {
            return Utility.getPuzzleImagesFilesPath(context) + "/" + getUuid() + ".jpg";
        }
        return bestSize ? Utility.getBestImagePathByScreenSize(context, image) : image;
    }

    public boolean isImageCached(Context context) {
        return Utility.assetExists(context, getImagePath(context, false));
    }

    /**
     * The picture to show for the item: the stored picture when preferImage and it is there,
     * else the thumbnail; bestSize picks the picture's size for the screen.
     */
    public String getThumbnailUrl(Context context, boolean preferImage, boolean bestSize) {
        if (preferImage && isImageCached(context)) {
            return toUri(getImagePath(context, bestSize));
        }
        return toUri(json.optString("thumbnail", ""));
    }

    /** Glide reads assets through file:///android_asset/ addresses. */
    private static String toUri(String path) {
        return path.startsWith("assets/") ? "file:///android_asset/" + path.substring(7) : path;
    }
}
