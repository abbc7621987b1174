/*
 * Shows one of two fixed lists of help pages, fever advice or app tips, chosen by the type
 * argument. onCreate builds the list as Advice items; each item's third value is the name of an
 * HTML file under the html/ assets folder. The inner adapter shows each title. A tap reads that
 * file and html/style.css, puts the CSS in front as a style element, and opens the result in an
 * HTMLFragment. That fragment takes the current action bar title and is added to the back stack.
 */
package pt.taltero.medikids.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.models.Advice;
import pt.taltero.mvlib.util.AssetsUtil;

public class AdviceListFragment extends BaseFragment {

    /**
     * Key under which newInstance stores the list type and onCreate reads it back.
     */
    private static final String ARG_TYPE = "type";
    public static final int TYPE_CONSELHOS = 1;
    public static final int TYPE_DICAS = 2;

    /**
     * Stays 1 in this class, so onCreateView always takes the LinearLayoutManager branch and shows
     * a single column.
     */
    private int mColumnCount = 1;
    private int type;

    /**
     * Filled once in onCreate and read by the adapter for both the item count and each row's title
     * and asset file.
     */
    private ArrayList<Advice> advices;


    public AdviceListFragment() {
    }

    public static AdviceListFragment newInstance(int type) {
        AdviceListFragment fragment = new AdviceListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used when the fragment has no arguments Bundle, so a bare constructor call still shows
        // the advice list.
        type = TYPE_CONSELHOS;

        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is absent. 0 matches neither case below, so the
            // switch sets no list and no title.
            type = getArguments().getInt(ARG_TYPE);
        }

        // The title set here is read back later by getActionBarTitle, so the HTML page opened from
        // this list carries the same title, e.g. "Conselhos".
        switch(type) {
            case TYPE_CONSELHOS:
                setActionBarTitle("Conselhos");
                advices = new ArrayList<>();
                advices.add(new Advice(1, "O que é a febre?", "advice_1.html"));
                advices.add(new Advice(2, "A febre é uma doença?", "advice_2.html"));
                advices.add(new Advice(3, "Como medir a temperatura?", "advice_3.html"));
                advices.add(new Advice(4, "Quais são os \"sinais de alerta\" numa criança com febre?", "advice_4.html"));
                advices.add(new Advice(5, "Numa criança com febre, quais os sinais \"tranquilizadores\"?", "advice_5.html"));
                advices.add(new Advice(6, "Como ajudar a criança/adolescente com febre?", "advice_6.html"));
                advices.add(new Advice(7, "Como administrar o antipirético (medicamento para baixar a temperatura)?", "advice_7.html"));
                advices.add(new Advice(8, "Quando é que uma criança/adolescente deve recorrer a um serviço de saúde em caso de febre?", "advice_8.html"));
                break;
            case TYPE_DICAS:
                setActionBarTitle("Dicas");
                advices = new ArrayList<>();
                advices.add(new Advice(1, "1. Ordenação de perfis", "tip_1.html"));
                advices.add(new Advice(2, "2. Eliminação de perfis", "tip_2.html"));
                advices.add(new Advice(3, "3. Alteração de data e hora de episódio", "tip_3.html"));
                advices.add(new Advice(4, "4. Alteração de dosagem associado a episódio", "tip_4.html"));
                advices.add(new Advice(5, "5. Reprogramação de alertas", "tip_5.html"));
                advices.add(new Advice(6, "6. Nomeação de episódios", "tip_6.html"));
                advices.add(new Advice(7, "7. Associação de consultas a episódios", "tip_7.html"));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advice_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            recyclerView.setAdapter(new AdviceRecyclerViewAdapter());
        }
        return view;
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvTitle;
        public Advice mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvTitle = view.findViewById(R.id.tv_title);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tvTitle.getText() + "'";
        }
    }


    class AdviceRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {


        public AdviceRecyclerViewAdapter() {

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_advice, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The item is kept on the holder so the click listener reads the Advice bound last to
            // this row, not the one from when the holder was created.
            holder.mItem = advices.get(position);
            holder.tvTitle.setText(advices.get(position).getTitle());

            // The listener is set again on every bind, because recycled holders are reused for
            // other positions.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here getDescription holds an asset file name, e.g. "advice_3.html", so this
                    // reads html/advice_3.html.
                    String html = AssetsUtil.readFromAssetsFile(getContext(), "html/" + holder.mItem.getDescription());
                    // apply CSS
                    String style = AssetsUtil.readFromAssetsFile(getContext(), "html/style.css");
                    // The CSS goes in front as a style element, e.g.
                    // "<style>…css…</style><p>…</p>", so the page is styled without editing each
                    // asset file.
                    html = "<style>" + style + "</style>" + html;

                    HTMLFragment fragment = HTMLFragment.newInstance(getActionBarTitle(), html, false);
                    // Replacing content_frame and adding to the back stack lets the back button
                    // return to this list.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(MediKidConfig.FRAGMENT_TAG_HTML).commit();
                }
            });
        }

        @Override
        public int getItemCount() {
            return advices.size();
        }
    }
}
