/*
 * Drives the dashboard grid: two calculator buttons first, then one cell per child, then an
 * add-child button, and, when the adapter was built with no children, a tooltip cell last.
 * getItemCount and getItemViewType derive this layout from the child count. onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder attaches click handlers that open fragments
 * in the activity's content frame. Child cells also read the database to show whether the child
 * has an active fever or pain episode. Tapping the tooltip clears the shared flag and reloads the
 * grid, which drops that cell.
 */
package pt.taltero.medikids.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.fragments.AddKidFragment;
import pt.taltero.medikids.fragments.KidProfileFragment;
import pt.taltero.medikids.fragments.SliderFragment;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;

public class RecViewDashAdapter extends RecyclerView.Adapter<RecViewDashAdapter.ViewHolder> {
    private static final String TAG = "RecViewDashAdapter";

    public static final int VIEW_CALC_IBURON = 0;
    public static final int VIEW_CALC_PARA = 1;
    public static final int VIEW_ADD = 2;
    public static final int VIEW_CHILD = 3;
    public static final int VIEW_TOOLTIP = 4;
    private AppCompatActivity act;
    private ArrayList<Child> mDataset;
    /**
     * Set only in the constructor, from an empty child list, and cleared by a tap on the tooltip;
     * getItemCount and getItemViewType both depend on it.
     */
    private boolean showTooltip;

    DatabaseHelper db;
    /**
     * Holds the views for every cell type. rl_main is looked up for all types, the child fields
     * only for VIEW_CHILD and the add button only for VIEW_ADD, so the others stay null and may
     * only be used for their own type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvChildName;
        public ImageView ivChildPhoto;
        public RelativeLayout rl_main;
        public ImageView ivAddKidBtn;
        public ImageView ivStatusFever;
        public ImageView ivStatusPain;

        public ViewHolder(View view, int view_type) {
            super(view);
            rl_main = (RelativeLayout) view.findViewById(R.id.rl_main);
            if(view_type==VIEW_CHILD) {
                tvChildName = (TextView) view.findViewById(R.id.tv_child_name);
                ivChildPhoto = (ImageView) view.findViewById(R.id.iv_child_photo);
                ivStatusFever = (ImageView) view.findViewById(R.id.iv_status_fever);
                ivStatusPain = (ImageView) view.findViewById(R.id.iv_status_pain);
            }
            if(view_type==VIEW_ADD){
                ivAddKidBtn = (ImageView) view.findViewById(R.id.iv_add_kid);
            }
        }
    }

    public RecViewDashAdapter(ArrayList<Child> dataset, AppCompatActivity activity) {
        act = activity;
        mDataset = dataset;
        // The tooltip is offered only when the dashboard starts with no children.
        showTooltip = dataset.size() == 0;
    }

    @Override
    public int getItemViewType(final int position) {
        // Positions 0 and 1 are always the calculators, and the add button sits right after the
        // children, followed by the tooltip only while it is shown. With two children and no
        // tooltip, positions 2 and 3 are children and 4 is the add button.
        if (position == 0) {
            return VIEW_CALC_IBURON;
        } else if (position == 1) {
            return VIEW_CALC_PARA;
        } else if (showTooltip) {
            if (position == getItemCount() - 2) {
                return VIEW_ADD;
            } else if (position == getItemCount() - 1) {
                return VIEW_TOOLTIP;
            } else {
                return VIEW_CHILD;
            }
        } else {
            if (position == getItemCount() - 1) {
                return VIEW_ADD;
            } else {
                return VIEW_CHILD;
            }
        }
    }

    @Override
    public int getItemCount() {
        // There are three fixed cells (two calculators and the add button), plus one per child,
        // plus the tooltip when shown, so an empty list with the tooltip gives 0 + 4 = 4.
        if (showTooltip) {
            return mDataset.size() + 4;
        } else {
            return mDataset.size() + 3;
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if(viewType==VIEW_CALC_IBURON){
            view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.btn_dash_iburon, parent, false);
        } else if(viewType==VIEW_CALC_PARA){
            view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.btn_dash_para, parent, false);
        } else if(viewType==VIEW_ADD){
            view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.btn_dash_add, parent, false);
        } else if (viewType==VIEW_TOOLTIP) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.btn_tooltip, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.btn_dash_child, parent, false);
        }

        // The view type is passed on so the holder knows which views to look up.
        ViewHolder vh = new ViewHolder(view, viewType);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // The type is derived again from the position, so the holder's fields match the views
        // found in onCreateViewHolder.
        switch (getItemViewType(position)) {
            case VIEW_CALC_IBURON:
                holder.rl_main.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Replaces the content frame with the slider in ibup mode and adds it to
                        // the back stack, then has the activity rebuild its options menu for the
                        // new screen.
                        SliderFragment fragment = SliderFragment.newInstance("ibup");
                        UtilFragment.replaceFragmentAddToBackstack(act, fragment, R.id.content_frame, MediKidConfig.SLIDER_FRAGMENT_TAG);
                        act.supportInvalidateOptionsMenu();
                    }
                });
                break;
            case VIEW_CALC_PARA:
                holder.rl_main.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SliderFragment fragment = SliderFragment.newInstance("parac");
                        UtilFragment.replaceFragmentAddToBackstack(act, fragment, R.id.content_frame, MediKidConfig.SLIDER_FRAGMENT_TAG);
                        act.supportInvalidateOptionsMenu();
                    }
                });
                break;
            case VIEW_ADD:
                // With at least one child the add button switches to the grey icon; otherwise the
                // layout's own image stays.
                if (mDataset.size() > 0) {
                    holder.ivAddKidBtn.setImageResource(R.drawable.jumbousergrey_copy);
                }
                holder.rl_main.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AddKidFragment fragment = AddKidFragment.newInstance(0, "");
                        UtilFragment.replaceFragmentAddToBackstack(act, fragment, R.id.content_frame, MediKidConfig.ADD_KID_FRAGMENT_TAG);
                        act.supportInvalidateOptionsMenu();
                    }
                });
                break;
            case VIEW_TOOLTIP:
                holder.rl_main.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing the flag takes one cell off getItemCount, and
                        // notifyDataSetChanged makes the grid read the count and the types again.
                        showTooltip = false;
                        notifyDataSetChanged();
                    }
                });
                break;
            default:
                // Child cells start at position 2, after the two calculator buttons, so position 2
                // maps to the first child.
                final Child child = mDataset.get(position - 2);
                holder.tvChildName.setText(child.getName());
                // The photo is set when the path is non-empty; otherwise the placeholder is put back,
                // so a recycled cell does not keep another child's photo.
                if (!child.getPhotoPath().equals("")) {
                    Bitmap photo = child.getPhoto(act);
                    holder.ivChildPhoto.setImageBitmap(photo);
                } else {
                    holder.ivChildPhoto.setImageResource(R.drawable.jumbousergrey_copy);
                }
                db = new DatabaseHelper(act.getApplicationContext());
                // The child's stored episode ID is tried first, and if it finds nothing, the first
                // active episode in the list is used instead. A helper is opened for each bound
                // cell and closed once both reads are done.
                ArrayList<Episode> episodes_feverpain = db.getActiveEpisodesForChild(child.get_syncID(), true);
                Episode active_ep = db.getEpisode(child.getEpisodeSyncID());
                if (active_ep == null) {
                    if (episodes_feverpain.size() > 0) {
                        active_ep = episodes_feverpain.get(0);
                    }
                }
                db.closeDB();

                // Both status icons start hidden, so a recycled cell does not keep another child's
                // icon. When an ID is set, an icon is shown only if an episode was found and is pain
                // or fever.
                holder.ivStatusPain.setVisibility(View.GONE);
                holder.ivStatusFever.setVisibility(View.GONE);
                if (!child.getEpisodeSyncID().equals("")) {
                    if (active_ep != null) {
                        if (active_ep.getType() == MediKidConfig.EPISODE_TYPE_PAIN) {
                            holder.ivStatusPain.setVisibility(View.VISIBLE);
                            holder.ivStatusFever.setVisibility(View.GONE);
                        } else if (active_ep.getType() == MediKidConfig.EPISODE_TYPE_FEVER) {
                            holder.ivStatusPain.setVisibility(View.GONE);
                            holder.ivStatusFever.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    holder.ivStatusPain.setVisibility(View.GONE);
                    holder.ivStatusFever.setVisibility(View.GONE);
                }

                holder.rl_main.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The child is looked up again at tap time, using the position captured
                        // when the cell was bound.
                        KidProfileFragment fragment = KidProfileFragment.newInstance(mDataset.get(position - 2).get_syncID());
                        UtilFragment.replaceFragmentAddToBackstack(act, fragment, R.id.content_frame, MediKidConfig.SLIDER_FRAGMENT_TAG);
                        act.supportInvalidateOptionsMenu();
                    }
                });
        }
    }
}
