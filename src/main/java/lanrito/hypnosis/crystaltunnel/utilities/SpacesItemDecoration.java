/*
 * Spaces RecyclerView items evenly by giving every item half the gap on each side and padding the
 * list by the same half. For example, space 20 gives halfSpace 10, so neighbouring items sit 20
 * apart and edge items sit 20 from the list's edge. An odd space loses the remainder: 15 gives 7
 * per side.
 */
package lanrito.hypnosis.crystaltunnel.utilities;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int halfSpace;

    public SpacesItemDecoration(int space) {
        this.halfSpace = space/2;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only the left padding is checked, so the padding is set once rather than on every offset
        // query. Turning off clip-to-padding lets items scroll into the padded area.
        if (parent.getPaddingLeft() != this.halfSpace) {
            parent.setPadding(this.halfSpace, this.halfSpace, this.halfSpace, this.halfSpace);
            parent.setClipToPadding(false);
        }

        outRect.top= halfSpace;
        outRect.bottom=halfSpace;

        outRect.left = halfSpace;
        outRect.right = halfSpace;
    }
}
