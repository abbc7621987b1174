/*
 * Compound view that inflates the bula_view layout into itself, shows a fixed Portuguese leaflet
 * summary for the selected drug, and opens BulaActivity when tapped. The constructor runs init
 * before setDrug because setDrug writes into the TextView that init looks up. The selected
 * identifier is kept in a field, so the click handler sends whichever drug was set last.
 */
package pt.taltero.medikids.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.BulaActivity;

public class BulaView extends LinearLayout {

    /**
     * Identifier sent to BulaActivity as the "drug_id" extra; it starts as "ibup" from the
     * constructor and each setDrug call replaces it.
     */
    private String drugID;

    /**
     * Looked up in init; setDrug needs it to be non-null, so init must run first.
     */
    private TextView tvText;

    public BulaView(Context context) {
        // Passing null attributes sends code-created instances through the same inflation and
        // default-drug setup as instances inflated from layouts.
        this(context, null);
    }

    public BulaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        // Default selection, so a view that never gets an explicit setDrug call shows the
        // ibuprofen text.
        setDrug("ibup");
    }

    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot set to true, inflate returns the root, so v is this view itself and
        // the click listener below covers the whole component.
        View v = inflater.inflate(R.layout.bula_view, this, true);

        tvText = (TextView) v.findViewById(R.id.tv_text);

        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext().getApplicationContext(), BulaActivity.class);
                // drugID is read when the tap happens, not when the listener is created, so a
                // later setDrug call changes which leaflet opens.
                i.putExtra("drug_id", drugID);
                getContext().startActivity(i);
            }
        });

    }

    /**
     * Stores the identifier and picks the text: only "parac" shows the paracetamol summary, and
     * any other value, such as "ibup", gets the ibuprofen summary. The argument must not be null,
     * since equals is called on it.
     */
    public void setDrug(String drug) {
        this.drugID = drug;

        // The comparison is exact and case-sensitive, so "Parac" shows the ibuprofen text.
        if (drug.equals("parac")) {
            tvText.setText(
                   "Paracetamol ben-u-ron® 40 mg/ml xarope está indicado no " +
                           "tratamento sintomático de síndromes gripais e constipações, " +
                           "dores ligeiras a moderadas (por ex. mialgias, cefaleias, " +
                           "odontalgias, odinofagias, otalgias) e febre de duração não superior " +
                           "a 3 dias. Está contraindicado na doença hepática grave e na " +
                           "hipersensibilidade ao paracetamol ou a qualquer um dos componentes. " +
                           "É necessária precaução nos doentes com insuficiência renal moderada " +
                           "e grave, insuficiência hepática, hepatite aguda, tratamento " +
                           "concomitante com medicamentos que afetam a função hepática, " +
                           "deficiência de glucose-6-fosfato desidrogenase, anemia hemolítica, " +
                           "alcoolismo, desidratação e malnutrição crónica. Doentes com " +
                           "problemas hereditários raros de intolerância à frutose, " +
                           "malabsorção de glucose-galactose ou insuficiência de " +
                           "sacarase-isomaltase não devem tomar este medicamento. Contém menos " +
                           "de 23 mg de sódio por ml. Medicamento não sujeito a receita médica. " +
                           "Leia atentamente o folheto informativo e em caso de dúvida ou " +
                           "persistência dos sintomas, consulte o seu médico ou farmacêutico."
            );
        }
        else {
            // Fallback for every identifier other than "parac".
            tvText.setText(
                    "ib-u-ron® 20 mg/ml suspensão oral está indicado no tratamento " +
                        "sintomático da dor ligeira a moderada e da febre. Está " +
                        "contraindicado: na hipersensibilidade ao ibuprofeno ou a qualquer um " +
                        "dos excipientes, antecedentes de crises de asma, rinite aguda, " +
                        "urticária, edema angioneurótico ou outras reações do tipo alérgico " +
                        "associadas ao uso de anti-inflamatórios; doentes com antecedentes de " +
                        "hemorragia gastrointestinal ou perfuração; úlcera péptica/hemorragia " +
                        "ativa ou história de úlcera péptica/hemorragia recorrente; " +
                        "insuficiência cardíaca grave; hemorragia cerebrovascular ou outra " +
                        "hemorragia ativa; doentes que sofreram desidratação; compromisso " +
                        "grave da função renal ou hepática; alterações da coagulação; durante " +
                        "o terceiro trimestre da gravidez; em crianças com menos de 3 meses " +
                        "de idade ou com peso inferior a 5 Kg. É necessária precaução com " +
                        "ib-u-ron® na utilização concomitante com outros anti-inflamatórios " +
                        "não esteroides e em doentes com antecedentes: de úlceras gástricas " +
                        "ou duodenais, doença gastrointestinal, de hipertensão e/ou " +
                        "insuficiência cardíaca, de doença hepática ou renal, distúrbio " +
                        "congénito do metabolismo da porfirina e lúpus eritematoso sistémico " +
                        "(SLE) e doença mista do tecido conjuntivo. O tratamento deve ser " +
                        "descontinuado no caso de hemorragia e imediatamente após o " +
                        "aparecimento de reações cutâneas graves. ib-u-ron® pode ocultar " +
                        "sinais de infeções, tais como febre e dor. ib-u-ron® não deve ser " +
                        "utilizado nos doentes em tratamento para a varicela. ib-u-ron® " +
                        "contém sódio, maltitol líquido, benzoato de sódio e álcool benzílico. " +
                        "Medicamento não sujeito a receita médica. Leia atentamente o folheto " +
                        "informativo e em caso de dúvida ou persistência dos sintomas, consulte " +
                        "o seu médico ou farmacêutico.");
        }

    }
}
