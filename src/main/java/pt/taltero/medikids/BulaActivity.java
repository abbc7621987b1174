/*
 * Shows a full-screen panel with two drug summaries rendered from HTML, ordered so the drug named
 * in the launching intent comes first, then the other drug, then a fixed footer. On creation it
 * plays an entry animation, logs a screen view, reads the "drug_id" extra and joins three constant
 * HTML blocks into one string for a text view. The close icon finishes the activity and plays the
 * exit animation.
 */
package pt.taltero.medikids;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.util.UtilAnalytics;

public class BulaActivity extends Activity {
	
	/**
	 * Holds the "drug_id" extra; only the exact value "parac" puts paracetamol first, and any
	 * other value, including the default "ibup", puts ib-u-ron first.
	 */
	String drugID;
	/**
	 * Always appended last, whichever drug comes first; lines are broken with <br/> tags because
	 * HTML rendering collapses the newline characters.
	 */
	private final String HTML_FOOTER = 
			 "REF-0321-043-O<br/>\n"+
			 "<br/>\n"+
			 "Exemplo Saúde S.A.<br/>\n"+
			 "Rua do Exemplo, nº 1 - 1º<br/>\n"+
			 "0000-000 Cidade<br/>\n"+
			 "<br/>\n"+
			 "Tel: 200 000 000<br/>\n"+
			 "Fax: 200 000 001<br/>\n"+
			 "<br/>\n"+
			 "Número Único de Pessoa Colectiva e Cons. Reg. Com. de Cidade: 500000000<br/>\n"+
			 "<br/>\n"+
			 "Capital Social: 500.000 Euros<br/>";
	
	 /**
	  * Shown first unless the extra is "parac"; the strong and sup tags become bold and
	  * superscript text when parsed.
	  */
	 private final String HTML_IBURON = 
			 "<strong>ib-u-ron<sup>®</sup></strong> 20 mg/ml suspensão oral está indicado no tratamento sintomático "
			 +"da dor ligeira a moderada e da febre. Está contraindicado: na hipersensibilidade "
			 +"ao ibuprofeno ou a qualquer um dos excipientes, antecedentes de crises de asma, "
			 +"rinite aguda, urticária, edema angioneurótico ou outras reações do tipo alérgico "
			 +"associadas ao uso de anti-inflamatórios; doentes com antecedentes de hemorragia "
			 +"gastrointestinal ou perfuração; úlcera péptica/hemorragia ativa ou história de úlcera "
			 +"péptica/hemorragia recorrente; insuficiência cardíaca grave; hemorragia cerebrovascular "
			 +"ou outra hemorragia ativa; doentes que sofreram desidratação; compromisso grave "
			 +"da função renal ou hepática; alterações da coagulação; durante o terceiro trimestre "
			 +"da gravidez; em crianças com menos de 3 meses de idade ou com peso inferior a "
			 +"5 Kg. É necessária precaução com <strong>ib-u-ron<sup>®</sup></strong> na utilização concomitante com outros anti-inflamatórios "
			 +"não esteroides e em doentes com antecedentes: de úlceras gástricas ou duodenais, "
			 +"doença gastrointestinal, de hipertensão e/ou insuficiência cardíaca, de doença "
			 +"hepática ou renal, distúrbio congénito do metabolismo da porfirina e lúpus "
			 +"eritematoso sistémico (SLE) e doença mista do tecido conjuntivo. O tratamento deve "
			 +"ser descontinuado no caso de hemorragia e imediatamente após o aparecimento de "
			 +"reações cutâneas graves. <strong>ib-u-ron<sup>®</sup></strong> pode ocultar sinais de infeções, tais como febre e "
			 +"dor. <strong>ib-u-ron<sup>®</sup></strong> não deve ser utilizado nos doentes em tratamento para a varicela. "
			 +"<strong>ib-u-ron<sup>®</sup></strong> contém sódio, maltitol líquido, benzoato de sódio e álcool benzílico.\n"+
			 "<strong>Medicamento não sujeito a receita médica. Leia atentamente o folheto informativo e em caso de dúvida ou persistência dos sintomas, consulte o seu médico ou farmacêutico.</strong><br/>";
			 
	 /**
	  * Shown first only when the extra is "parac"; otherwise it follows the ib-u-ron block.
	  */
	 private final String HTML_PARACETAMOL = 
			 "<strong>Paracetamol ben-u-ron<sup><small>®</small></sup></strong> 40 mg/ml xarope está indicado no tratamento sintomático de "
			 +"síndromes gripais e constipações, dores ligeiras a moderadas (por ex. mialgias, "
			 +"cefaleias, odontalgias, odinofagias, otalgias) e febre de duração não superior a 3 "
			 +"dias. Está contraindicado na doença hepática grave e na hipersensibilidade ao "
			 +"paracetamol ou a qualquer um dos componentes. É necessária precaução nos "
			 +"doentes com insuficiência renal moderada e grave, insuficiência hepática, hepatite "
			 +"aguda, tratamento concomitante com medicamentos que afetam a função hepática, "
			 +"deficiência de glucose-6-fosfato desidrogenase, anemia hemolítica, alcoolismo, "
			 +"desidratação e malnutrição crónica. Doentes com problemas hereditários raros de "
			 +"intolerância à frutose, malabsorção de glucose-galactose ou insuficiência de "
			 +"sacarase-isomaltase não devem tomar este medicamento. Contém menos de 23 mg "
			 +"de sódio por ml.<br/><strong>Medicamento não sujeito a receita médica. Leia atentamente o folheto informativo e em "
			 +"caso de dúvida ou persistência dos sintomas, consulte o seu médico ou farmacêutico.</strong><br/>";

    TextView tvText;
    ImageView ivCloseIcn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before the layout is shown so this activity's appearance uses the custom entry
		// animation in place of the default one; 0 leaves the outgoing screen unanimated.
		overridePendingTransition(R.anim.enter_bula_anim, 0);
		setContentView(R.layout.bula_activity);
		
		UtilAnalytics.sendScreenView(this, UtilAnalytics.STATS_SCREEN_BULA);
		
		drugID = getIntent().getStringExtra("drug_id");
		// A missing extra is treated as "ibup", which takes the ib-u-ron-first branch below.
		if (drugID == null) drugID = "ibup";
		
		tvText = (TextView) findViewById(R.id.tv_text);
		ivCloseIcn = (ImageView) findViewById(R.id.iv_close_icn);

        // The selected drug's leaflet comes first, then the other one, then the footer
        String text = "";
        // The comparison is called on the literal, so it cannot throw on a null value. For
        // example, "parac" gives paracetamol, a rule, ib-u-ron, a rule and the footer, while
        // "ibup" swaps the two drug blocks.
        if (!"parac".equals(drugID)) {
			text += HTML_IBURON + "<br/>\n" +
					"<hr/>\n" + "<br/>\n" + 
					"" 	+ 	HTML_PARACETAMOL + "<br/>\n" +
						"<hr/>\n" + "<br/>\n" + 
						"" +
						HTML_FOOTER;	
         }else{
			text += HTML_PARACETAMOL + "<br/>\n" +
					"<hr/>\n" + "<br/>\n" + 
					"" 	+ 	HTML_IBURON + "<br/>\n" +
					"<hr/>\n" + "<br/>\n" + 
					"" + HTML_FOOTER;

        }
        // The whole joined string is parsed once here, turning the tags into styled text before it
        // is set on the view.
        tvText.setText(Html.fromHtml(text));
		
		ivCloseIcn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The exit animation is set right after finish() so it applies to this activity
				// closing; 0 means the screen underneath appears without its own animation.
				finish();
				overridePendingTransition(0, R.anim.exit_bula_anim);
			}
		});		
	}
}
