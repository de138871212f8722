/*
 * Shows the player's video tracks (quality) in a dialog fragment and applies the choice to the
 * DefaultTrackSelector that was passed in. createForTrackSelector stores the selector and a
 * dismiss listener on a new instance. onCreateDialog uses getVideoRendererIndex to find a video
 * renderer and builds the library dialog on it, or closes itself at once when there is none.
 * willHaveContent runs the same lookup, so callers can check before showing. onDismiss passes the
 * dismissal on to the stored listener.
 */
package br.com.alnevo.vvsplayer.exoplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;

/** Lists the video tracks (quality) of the player and applies the choice to its track selector. */
public class ExoTrackSelectionDialog extends DialogFragment {

    /**
     * Set only by createForTrackSelector and never saved in a bundle, so an instance the system
     * recreates has both fields null.
     */
    @Nullable private DefaultTrackSelector trackSelector;
    @Nullable private DialogInterface.OnDismissListener onDismissListener;

    /** True when the selector's current tracks have a video renderer with at least one group. */
    public static boolean willHaveContent(@Nullable DefaultTrackSelector trackSelector) {
        // This is the same lookup that onCreateDialog does, so true means the dialog will list
        // tracks instead of closing itself.
        return trackSelector != null && getVideoRendererIndex(trackSelector.getCurrentMappedTrackInfo()) != C.INDEX_UNSET;
    }

    public static ExoTrackSelectionDialog createForTrackSelector(
            @Nullable DefaultTrackSelector trackSelector, DialogInterface.OnDismissListener onDismissListener) {
        ExoTrackSelectionDialog dialog = new ExoTrackSelectionDialog();
        dialog.trackSelector = trackSelector;
        dialog.onDismissListener = onDismissListener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        int rendererIndex = trackSelector == null ? C.INDEX_UNSET : getVideoRendererIndex(trackSelector.getCurrentMappedTrackInfo());
        if (rendererIndex == C.INDEX_UNSET) {
            // Nothing to list, as after the process was recreated: close at once.
            setShowsDialog(false);
            // The method must not return null, so super's plain dialog is returned; with
            // showsDialog false it is never shown.
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // The builder writes the chosen override into trackSelector itself when the user confirms.
        return new TrackSelectionDialogBuilder(requireContext(), "Qualidade", trackSelector, rendererIndex).build();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    /**
     * Returns the first video renderer that has at least one track group. For example, renderers
     * [video with 0 groups, audio, video with 1 group] give 2. Null info, or no match, gives
     * C.INDEX_UNSET.
     */
    private static int getVideoRendererIndex(@Nullable MappedTrackInfo mappedTrackInfo) {
        if (mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_VIDEO && mappedTrackInfo.getTrackGroups(i).length > 0) {
                    return i;
                }
            }
        }
        return C.INDEX_UNSET;
    }
}
