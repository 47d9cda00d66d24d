/*
 * Binds a list of stored publications to a RecyclerView laid out as a top row at position 0, one
 * row per item, and a closing row at items.size() + 1 that holds two checkbox cards. Positions
 * become list indexes by subtracting one, and getItemViewType picks the holder: type 0 for the top
 * row, type 1 for the closing row and type 2 for publications. offlineEnabled and selectAll hold
 * the two checkbox states; both callers and checkbox clicks write them. Deleting goes through a
 * confirmation dialog kept in pendingDeleteDialog, and changes are reported to the Context when it
 * implements OfflineActionListener.
 */
package app.offline;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.datastore.preferences.core.Preferences;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;

import app.util.BundleSizes;
import app.util.DialogStyler;
import app.util.ToastHelper;
import app.util2.DarkModeDetector;
import app.util2.DateUtils;
import app.util2.ImageUtils;
import db.PublicationEntity;
import app.navigation.UrlHelper;
import app.analytics.SettingsKeyRegistry;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class OfflinePublicationAdapter extends RecyclerView.Adapter {
    public final static class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {}
    }
    
    /**
     * Looks up the views of one publication row once, so binding does not search the layout again.
     */
    public static final class PublicationViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final ImageView coverImage;
        private final View dividerTop;
        private final View dividerBottom;
        private final ConstraintLayout container;
        private final TextView titleText;
        private final TextView subtitleText;
        private final TextView dateText;
        private final TextView durationText;
        private final ImageView statusIcon;
        public PublicationViewHolder(View view) {
            super(view);
            this.rootView = view;
            this.coverImage = view.findViewById(R.id.preview_image);
            this.dividerTop = view.findViewById(R.id.div_top);
            this.dividerBottom = view.findViewById(R.id.div_bottom);
            this.container = view.findViewById(R.id.article_container);
            this.titleText = view.findViewById(R.id.title);
            this.subtitleText = view.findViewById(R.id.text);
            this.dateText = view.findViewById(R.id.date);
            this.durationText = view.findViewById(R.id.duration);
            this.statusIcon = view.findViewById(R.id.premium_icon);
        }
        public final ImageView getCoverImage() {
            return this.coverImage;
        }
        public final TextView getDurationText() {
            return this.durationText;
        }
        public final TextView getTitleText() {
            return this.titleText;
        }
        public final View getDividerTop() {
            return this.dividerTop;
        }
        public final View getDividerBottom() {
            return this.dividerBottom;
        }
        public final ConstraintLayout getContainer() {
            return this.container;
        }
        public final TextView getDateText() {
            return this.dateText;
        }
        public final ImageView getStatusIcon() {
            return this.statusIcon;
        }
        public final TextView getSubtitleText() {
            return this.subtitleText;
        }
    }
    
    /**
     * Used for adapter position 0 (view type 0); it carries no views to bind.
     */
    public static final class FooterViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        public FooterViewHolder(View view) {
            super(view);
            this.rootView = view;
        }
    }
    
    /**
     * Used for the closing row; onBindViewHolder shows only one of its two cards, depending on
     * whether the list is empty.
     */
    public static final class SelectionViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final MaterialCardView deleteCard;
        private final MaterialCardView offlineCard;
        private final CheckBox deleteCheckBox;
        private final CheckBox offlineCheckBox;
        public SelectionViewHolder(View view) {
            super(view);
            this.rootView = view;
            this.deleteCard = view.findViewById(R.id.l_delete_card);
            this.offlineCard = view.findViewById(R.id.l_offline_card);
            this.deleteCheckBox = view.findViewById(R.id.l_delete_checkbox);
            this.offlineCheckBox = view.findViewById(R.id.l_offline_checkbox);
        }
        public final CheckBox getOfflineCheckBox() {
            return this.offlineCheckBox;
        }
        public final MaterialCardView getOfflineCard() {
            return this.offlineCard;
        }
        public final CheckBox getDeleteCheckBox() {
            return this.deleteCheckBox;
        }
        public final MaterialCardView getDeleteCard() {
            return this.deleteCard;
        }
    }
    
    public static final Companion Companion = new Companion(null);
    private final Context context;
    /**
     * Sets the checked state of the delete checkbox and decides whether an item click passes the
     * saved reading position.
     */
    private boolean offlineEnabled;
    /**
     * Mirrors the offline checkbox; it is set by setSelectAll or by a click on that checkbox.
     */
    private boolean selectAll;
    private List<PublicationEntity> items;
    /**
     * Kept so dismissDialog can cancel it; both dialog buttons reset it to null.
     */
    private AlertDialog pendingDeleteDialog;
    /**
     * The list is held by reference, not copied, and must accept remove() because a confirmed
     * delete removes from it.
     */
    public OfflinePublicationAdapter(Context context, List<PublicationEntity> list) {
        super();
        this.context = context;
        this.items = list;
    }

    /**
     * Only swaps the reference; the caller has to notify the adapter for the rows to change.
     */
    public final void setItems(List<PublicationEntity> list) {
        this.items = list;
    }

    /**
     * Unlike setOfflineMode, this neither stores the value nor shows a toast; the new value shows
     * up at the next bind.
     */
    public final void setOfflineEnabled(boolean z) {
        this.offlineEnabled = z;
    }

    public final void setSelectAll(boolean z) {
        this.selectAll = z;
    }
    /**
     * With 3 items, the top row is 0, the items occupy 1 to 3, and this returns 4.
     */
    private final int getFooterPosition() {
        return this.items.size() + 1;
    }
    public final boolean isHeaderOrFooter(int i) {
        return i == 0 || i == getFooterPosition();
    }
    /**
     * The holder's current adapter position is passed on, and the dialog converts it to a list
     * index itself.
     */
    public final void onDeleteRequested(RecyclerView.ViewHolder viewHolder) {
        showDeleteDialog(viewHolder.getAdapterPosition());
    }
    /**
     * Stores the flag in the application's data store under the offline-enabled key; a toast
     * appears only when the mode is turned on.
     */
    private final void setOfflineMode(boolean z) {
        this.offlineEnabled = z;
        MainApplication.Companion companion = MainApplication.Companion;
        Preferences.Key<Boolean> offlineKey = SettingsKeyRegistry.INSTANCE.getOfflineEnabledKey();
        companion.getInstance().getDataStoreManager().putBoolean(offlineKey, z, this.context);
        if (z) {
            ToastHelper.INSTANCE.showLongToast(this.context, R.string.offline_mode_enabled);
        }
    }

    /**
     * Reads the checkbox after the click, so the new state is stored in selectAll; if the Context
     * does not implement OfflineActionListener, nothing else happens.
     */
    private static final void onOfflineCheckChanged$lambda$1(OfflinePublicationAdapter offlinePublicationAdapter, RecyclerView.ViewHolder holder, View view) {
        SelectionViewHolder selectionViewHolder = (SelectionViewHolder) holder;
        offlinePublicationAdapter.selectAll = selectionViewHolder.getOfflineCheckBox().isChecked();
        Context context = offlinePublicationAdapter.context;
        OfflineActionListener offlineActionListener = context instanceof OfflineActionListener ? (OfflineActionListener) context : null;
        if (offlineActionListener != null) {
            offlineActionListener.onOfflineModeChanged(selectionViewHolder.getOfflineCheckBox().isChecked());
        }
    }

    // Adapter position 0 is the header row.
    private final int toDataIndex(int i) {
        // Position 1 becomes index 0; the closing row at items.size() + 1 would become
        // items.size(), one past the end.
        return i - 1;
    }
    /**
     * Both indexes are captured: dataIndex to find and remove the list item, and i for the
     * RecyclerView notifications. The dialog is not cancelable, so only its buttons or
     * dismissDialog close it.
     */
    private final void showDeleteDialog(final int i) {
        final int dataIndex = toDataIndex(i);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this.context).setTitle(this.context.getString(R.string.delete_offline_data_title)).setMessage(this.context.getString(R.string.delete_offline_data_confirmation)).setCancelable(false).setPositiveButton(this.context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i2) {
                OfflinePublicationAdapter.showDeleteDialog$lambda$2(dataIndex, OfflinePublicationAdapter.this, i, dialogInterface, i2);
            }
        }).setNegativeButton(this.context.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i2) {
                OfflinePublicationAdapter.showDeleteDialog$lambda$3(OfflinePublicationAdapter.this, dialogInterface, i2);
            }
        }).create();
        this.pendingDeleteDialog = dialog;
        DialogStyler.INSTANCE.styleDialog(dialog);
    }

    /**
     * The id is read before remove() because afterwards index i points to the next item. Example
     * with 3 items, deleting adapter position 2 (index 1): the listener gets that id and the list
     * shrinks to 2. Position 2 is removed, notifyTailItemsInserted rebinds position 2, and the new
     * closing row at 3 is refreshed so its cards match the remaining count.
     */
    private static final void showDeleteDialog$lambda$2(int i, OfflinePublicationAdapter offlinePublicationAdapter, int i2, DialogInterface dialogInterface, int i3) {
        offlinePublicationAdapter.pendingDeleteDialog = null;
        String id = offlinePublicationAdapter.items.get(i).getId();
        Context context = offlinePublicationAdapter.context;
        OfflineActionListener offlineActionListener = context instanceof OfflineActionListener ? (OfflineActionListener) context : null;
        if (offlineActionListener != null) {
            offlineActionListener.onPublicationDeleted(id);
        }
        offlinePublicationAdapter.items.remove(i);
        offlinePublicationAdapter.notifyItemRemoved(i2);
        offlinePublicationAdapter.notifyTailItemsInserted(i2);
        offlinePublicationAdapter.notifyItemChanged(offlinePublicationAdapter.getFooterPosition());
        ToastHelper.INSTANCE.showLongToast(offlinePublicationAdapter.context, R.string.offline_publication_deleted);
    }

    /**
     * Declining rebinds every row, so the view matches items again without removing anything.
     */
    private static final void showDeleteDialog$lambda$3(OfflinePublicationAdapter offlinePublicationAdapter, DialogInterface dialogInterface, int i) {
        offlinePublicationAdapter.pendingDeleteDialog = null;
        offlinePublicationAdapter.notifyDataSetChanged();
    }

    /**
     * Cancel is attempted only when a dialog is held; if cancel throws, the exception is logged
     * and pendingDeleteDialog keeps its value.
     */
    public final void dismissDialog() {
        try {
            AlertDialog alertDialog = this.pendingDeleteDialog;
            if (alertDialog != null) {
                alertDialog.cancel();
            }
            this.pendingDeleteDialog = null;
        } catch (Exception e) {
            Log.e("offline_publication_tag", "Exception when trying to cancel pending delete dialog: " + e);
        }
    }
    /**
     * Rebinds positions i through items.size(), the rows that moved up after a removal, so their
     * click listeners capture the new indexes. With 2 items left and i = 2, size is 2 - 2 + 1 = 1,
     * and only position 2 is rebound; when i exceeds items.size(), nothing is sent.
     */
    private final void notifyTailItemsInserted(int i) {
        int size = (this.items.size() - i) + 1;
        if (this.items.size() >= i) {
            notifyItemRangeChanged(i, size);
        }
    }
    @Override
    public int getItemCount() {
        // Adds two rows for the top and closing rows, so an empty list still gives 2.
        return this.items.size() + 2;
    }
    @Override
    public int getItemViewType(int i) {
        // Type 0 makes onCreateViewHolder build a FooterViewHolder for this top row.
        if (i == 0) {
            return 0;
        }
        // The closing row gets type 1, a SelectionViewHolder; all other positions are
        // publications.
        return i == getFooterPosition() ? 1 : 2;
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int i) {
        View.OnClickListener onClickListener2;
        if (holder instanceof SelectionViewHolder) {
            // An empty list shows only the offline card; a non-empty list shows only the delete
            // card.
            if (!(this.items.size() > 0)) {
                SelectionViewHolder selectionViewHolder = (SelectionViewHolder) holder;
                selectionViewHolder.getDeleteCard().setVisibility(View.GONE);
                selectionViewHolder.getOfflineCard().setVisibility(View.VISIBLE);
            } else {
                SelectionViewHolder selectionViewHolder2 = (SelectionViewHolder) holder;
                selectionViewHolder2.getDeleteCard().setVisibility(View.VISIBLE);
                selectionViewHolder2.getOfflineCard().setVisibility(View.GONE);
            }
            SelectionViewHolder selectionViewHolder3 = (SelectionViewHolder) holder;
            // Each checkbox takes its checked state from an adapter field, the delete checkbox
            // from offlineEnabled and the offline checkbox from selectAll, before a listener bound
            // to this holder is attached.
            selectionViewHolder3.getDeleteCheckBox().setOnClickListener(null);
            selectionViewHolder3.getDeleteCheckBox().setChecked(this.offlineEnabled);
            selectionViewHolder3.getDeleteCheckBox().setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    OfflinePublicationAdapter.onDeleteCheckChanged$lambda$0(OfflinePublicationAdapter.this, holder, view);
                }
            });
            selectionViewHolder3.getOfflineCheckBox().setOnClickListener(null);
            selectionViewHolder3.getOfflineCheckBox().setChecked(this.selectAll);
            selectionViewHolder3.getOfflineCheckBox().setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    OfflinePublicationAdapter.onOfflineCheckChanged$lambda$1(OfflinePublicationAdapter.this, holder, view);
                }
            });
            // Selection rows stop here; the publication branch below does not apply to them.
            return;
        }
        if (holder instanceof PublicationViewHolder) {
            final int dataIndex = toDataIndex(i);
            PublicationViewHolder publicationViewHolder = (PublicationViewHolder) holder;
            // Only the last item hides coverImage, and both dividers copy that visibility; with 3
            // items, for example, index 2 hides all three views.
            publicationViewHolder.getCoverImage().setVisibility(dataIndex != this.items.size() - 1 ? View.VISIBLE : View.GONE);
            publicationViewHolder.getDividerTop().setVisibility(publicationViewHolder.getCoverImage().getVisibility());
            publicationViewHolder.getDividerBottom().setVisibility(publicationViewHolder.getDividerTop().getVisibility());
            // Shown as issue over volume, e.g. 12/2026.
            publicationViewHolder.getTitleText().setText(this.items.get(dataIndex).getIssue() + "/" + this.items.get(dataIndex).getVolume());
            // The title goes into subtitleText and the subtitle into dateText.
            publicationViewHolder.getSubtitleText().setText(this.items.get(dataIndex).getTitle());
            publicationViewHolder.getDateText().setText(this.items.get(dataIndex).getSubTitle());
            // The stored publish date is multiplied by 1000, so a value in seconds becomes
            // milliseconds; the 1000L literal makes the multiplication run in long arithmetic.
            String publishDate = DateUtils.formatDate$default(DateUtils.INSTANCE, this.items.get(dataIndex).getPublishDate() * 1000L, false, 2, null);
            // A size of -1 or lower is treated as unknown and adds nothing; 0 and above are
            // appended after a bullet separator.
            String formatKilobytes = this.items.get(dataIndex).getFileSize() > -1 ? " • " + BundleSizes.INSTANCE.formatKilobytes(this.items.get(dataIndex).getFileSize()) : "";
            TextView durationText = publicationViewHolder.getDurationText();
            durationText.setText(this.context.getString(R.string.offline_publication_duration, publishDate) + formatKilobytes);
            // The decoded bitmap goes into statusIcon; when decoding yields null, a white or black
            // placeholder is chosen by whether dark mode is on.
            Bitmap cover = ImageUtils.INSTANCE.decodeBase64Image(this.items.get(dataIndex).getImageUrl());
            if (cover != null) {
                publicationViewHolder.getStatusIcon().setImageBitmap(cover);
            } else {
                publicationViewHolder.getStatusIcon().setImageResource(DarkModeDetector.isDarkMode(MainApplication.Companion.getInstance()) ? R.drawable.ic_placeholder_publication_white_54dp : R.drawable.ic_placeholder_publication_black_54dp);
            }
            View view = publicationViewHolder.getContainer();
            // Top and closing positions get no click listener; publication rows open the item at
            // dataIndex.
            if (isHeaderOrFooter(i)) {
                onClickListener2 = null;
            }
            else {
                onClickListener2 = new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public final void onClick(View view2) {
                        OfflinePublicationAdapter.onItemClicked$lambda$4(OfflinePublicationAdapter.this, dataIndex, view2);
                    }
                };
            }
            view.setOnClickListener(onClickListener2);
        }
    }

    /**
     * The delete checkbox's new state goes to setOfflineMode, which updates offlineEnabled and
     * writes it to the data store.
     */
    private static final void onDeleteCheckChanged$lambda$0(OfflinePublicationAdapter offlinePublicationAdapter, RecyclerView.ViewHolder holder, View view) {
        offlinePublicationAdapter.setOfflineMode(((SelectionViewHolder) holder).getDeleteCheckBox().isChecked());
    }

    /**
     * Only when offlineEnabled is set are the item's last update value and last page read passed
     * on; otherwise an empty string and 0 go to openPublication.
     */
    private static final void onItemClicked$lambda$4(OfflinePublicationAdapter offlinePublicationAdapter, int i, View view) {
        String hash = offlinePublicationAdapter.items.get(i).getId();
        String lastReadPageHash = offlinePublicationAdapter.offlineEnabled ? offlinePublicationAdapter.items.get(i).getLastUpdate() : "";
        int lastReadYPos = offlinePublicationAdapter.offlineEnabled ? offlinePublicationAdapter.items.get(i).getLastPageRead() : 0;
        UrlHelper.INSTANCE.openPublication(hash, lastReadPageHash, lastReadYPos, offlinePublicationAdapter.context);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(this.context);
        if (viewType == 0) {
            View inflate = from.inflate(R.layout.offline_publication_footer_holder, parent, false);
            return new FooterViewHolder(inflate);
        }
        if (viewType == 1) {
            View inflate2 = from.inflate(R.layout.offline_publication_selection_holder, parent, false);
            return new SelectionViewHolder(inflate2);
        }
        View inflate3 = from.inflate(R.layout.news_ticker_article_container_full, parent, false);
        return new PublicationViewHolder(inflate3);
    }
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof SelectionViewHolder) {
            SelectionViewHolder selectionViewHolder = (SelectionViewHolder) holder;
            selectionViewHolder.getDeleteCheckBox().setOnClickListener(null);
            selectionViewHolder.getDeleteCheckBox().setChecked(false);
            selectionViewHolder.getOfflineCheckBox().setOnClickListener(null);
            selectionViewHolder.getOfflineCheckBox().setChecked(false);
        } else if (holder instanceof PublicationViewHolder) {
            ((PublicationViewHolder) holder).getContainer().setOnClickListener(null);
        }
        super.onViewRecycled(holder);
    }
}
