package com.brilenix.app;

import org.json.JSONObject;

/**
 * Runs one page request on the UI thread. Kind 2 is a BrilenixMusic request: each action is named
 * after the BrilenixMusic call it reaches, and the answer comes back as brilenix:music-result.
 */
public final class RequestTask implements Runnable {
    public final BrilenixMusic music;
    public final String action;
    public final String payload;
    public final String id;
    public final int kind;

    public RequestTask(BrilenixMusic music, String action, String payload, String id, int kind) {
        this.music = music;
        this.action = action;
        this.payload = payload;
        this.id = id;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind != 2 || music.suspended) {
            return;
        }
        try {
            JSONObject args = payload.isEmpty() ? new JSONObject() : new JSONObject(payload);
            switch (action) {
                case "applyState":
                    music.applyState(args);
                    break;
                case "clearState":
                    music.clearState();
                    break;
                case "acquireFocus":
                    music.acquireFocus(args.optString("owner"));
                    break;
                case "releaseFocus":
                    // Focus is given back when its last owner lets go.
                    if (music.focusOwners.remove(args.optString("owner")) && music.focusOwners.isEmpty()) {
                        music.releaseAudioFocus();
                    }
                    break;
                case "buildActivityList":
                    // Listing other players reads their artwork, so it runs off the UI thread.
                    music.executor.execute(new MusicRunnable(music, id));
                    return;
                default:
                    sendError("Unknown music action");
                    return;
            }
            music.handler.post(new BackgroundTask(music, id, new JSONObject().put("ok", true), 5));
        } catch (Exception e) {
            sendError(e.getMessage() != null ? e.getMessage() : "Music request failed");
        }
    }

    private void sendError(String message) {
        try {
            music.dispatchEvent("brilenix:music-result", new JSONObject().put("id", id).put("error", message));
        } catch (Exception ignored) {
        }
    }
}
