/*
 * Adapter for the edition archive grid: the list is filled by setting editionStubs, and clicks go
 * to itemClickListener, which reads the EditionStub from the clicked view's tag. Each cell shows a
 * label built from the name and the date, plus the first page image loaded through the shared
 * Volley image loader.
 */
package com.sollario.readersdk.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.readersdk.R;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.widgets.VolleyImageView;

import java.util.ArrayList;

/**
 * Covers of editions with their names and dates. Each item view carries its EditionStub as tag
 * and reports clicks to itemClickListener.
 */
public class ArchiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<EditionStub> editionStubs;
    public View.OnClickListener itemClickListener;

    @Override
    public int getItemCount() {
        // A null list shows as an empty grid instead of failing.
        return editionStubs != null ? editionStubs.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.readersdk_view_archive_edition, parent, false);
        return new EditionViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        try {
            EditionStub stub = editionStubs.get(position);
            // The tag is set on every bind because recycled cells move to other positions, and the
            // click listener relies on it to tell which edition was tapped.
            viewHolder.itemView.setTag(stub);
            viewHolder.itemView.setOnClickListener(itemClickListener);

            if (viewHolder instanceof EditionViewHolder) {
                EditionViewHolder holder = (EditionViewHolder) viewHolder;
                String label = stub.mName;
                // The date is added only when it is missing from the name: name N and date D give
                // N, a line break, then D; a name that already contains D is shown as is, and a
                // null name shows just D.
                if (!TextUtils.isEmpty(stub.mDate) && (label == null || !label.contains(stub.mDate))) {
                    label = (label != null ? label + "\n" : "") + stub.mDate;
                }
                holder.textView.setText(label);
                if (holder.imageView != null) {
                    // Clearing the old drawable first keeps a recycled cell from showing the
                    // previous edition's cover while the new one loads.
                    holder.imageView.setImageDrawable(null);
                    // Page 1 of the edition serves as its cover image.
                    holder.imageView.setImageUrl(ReaderManager.getPageImageUrl(1, stub.mPubGuid, stub.mEditionGuid), RequestQueueSingleton.getInstance().getImageLoader());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static class EditionViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public VolleyImageView imageView;

        public EditionViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.archiveEdition_text);
            imageView = (VolleyImageView) itemView.findViewById(R.id.archiveEdition_cover);
        }
    }
}
