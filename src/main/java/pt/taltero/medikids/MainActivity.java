/*
 * Hosts the app's navigation drawer and shows one screen at a time in a single content frame,
 * pushing each screen onto the fragment back stack under a tag from MediKidConfig. onCreate builds
 * the drawer entries, wires the toolbar and drawer toggle, starts a RequestManager and, on a fresh
 * start only, opens the drug-choice screen through selectItem(999). selectItem maps drawer
 * positions to screens, and for most positions it skips the replace when that screen's tag is
 * already on top, as reported by getActiveFragmentTag. The home button and the back key both
 * depend on the back-stack count: with one entry, home toggles the drawer and back finishes the
 * activity.
 */
package pt.taltero.medikids;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import pt.mitebex.febreidor.BuildConfig;
import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.Log;
import pt.taltero.medikids.adapters.MenuListAdapter;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.fragments.AddKidFragment;
import pt.taltero.medikids.fragments.AddShareFragment;
import pt.taltero.medikids.fragments.AdviceListFragment;
import pt.taltero.medikids.fragments.ChooseDrugFragment;
import pt.taltero.medikids.fragments.HTMLFragment;
import pt.taltero.medikids.fragments.HelpFragment;
import pt.taltero.medikids.http.RequestManager;
import pt.taltero.medikids.util.UtilAnalytics;
import pt.taltero.mvlib.activity.MVActivity;

public class MainActivity extends MVActivity {

	private static final String TAG = "MainActivity";

	//Drawer items
	String[] title;
	String[] subtitle;
	int[] icon;
	
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	MenuListAdapter mMenuAdapter;
	
	String selected_fragment_tag = "null";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_main);

        // Dev builds change the shared log tag and turn logging on before anything below logs.
        if (BuildConfig.DEV_MODE) Log.TAG = "VivaCare";
        if (BuildConfig.DEV_MODE) Log.LOG = true;

		// Both titles start from the activity title; setTitle later overwrites only mTitle.
		mTitle = mDrawerTitle = getTitle();		

		// Each label's index is the position that selectItem receives, and cases 2, 3 and 7 reuse
		// title[position] as the screen title, so reordering this array changes which screen each
		// row opens and what it is titled.
		title =  new String[]{ "Criar perfil" , "Adicionar partilha", "ib-u-ron\u00ae", "Paracetamol ben-u-ron\u00ae", "Conselhos", "Dicas", "Ajuda", "Sobre a app", "Partilhar app"};
		subtitle =  new String[]{ "Subtitle Fragment 1", "Subtitle Fragment 2", "Subtitle Fragment 3"};

		mMenuAdapter = new MenuListAdapter(this, title, subtitle,icon);
		mDrawerList = (ListView) findViewById(R.id.listview_drawer);
		mDrawerList.setAdapter(mMenuAdapter);

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// The toolbar becomes the action bar, and its home icon is set to the menu drawable so it
		// can act as the drawer button in onOptionsItemSelected.
		setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
		if (getSupportActionBar() != null){
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_24px);
			getSupportActionBar().setTitle("");
		}

		// Both overrides only call super; the toggle is kept so onPostCreate and
		// onConfigurationChanged can sync its icon state.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}


		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The request is started without any completion handling here.
        new RequestManager(this).execute();

		// After recreation the fragment manager restores the back stack itself, so opening the
		// start screen again would push a duplicate entry.
		if (savedInstanceState == null) {
			// 999 is not a drawer row; it selects the drug-choice start screen.
			selectItem(999);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// At most one fragment on the back stack: toggle the drawer instead of going back
			if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
				if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
					mDrawerLayout.closeDrawer(mDrawerList);
				} else {
					mDrawerLayout.openDrawer(mDrawerList);
				}
			} else {
				// With two or more entries, home acts as "up" and removes only the topmost screen.
				getSupportFragmentManager().popBackStack();
			}
		}
		// Super is called even when home was handled above.
		return super.onOptionsItemSelected(item);
	}

	public ActionBarDrawerToggle getDrawerToggle(){
		return mDrawerToggle;
	}

	/**
	 * Returns the name of the topmost back-stack entry, which is the tag given to addToBackStack
	 * in selectItem, or "" when the stack is empty; selectItem compares it with a screen's tag to
	 * avoid pushing that screen twice.
	 */
	public String getActiveFragmentTag() {
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			return "";
		} else {
			return getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
		}
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	/**
	 * Opens the screen for a drawer position in one transaction, then checks the row and closes
	 * the drawer. For positions with a tag check, choosing the screen already on top commits an
	 * empty transaction and adds no back-stack entry; positions 4, 5 and 6 have no check and push
	 * a new entry on every tap.
	 */
	private void selectItem(int position) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (position) {
            case 999:
                if (!MediKidConfig.CHOOSE_DRUG_FRAGMENT_TAG.equals(getActiveFragmentTag()))
                {
                    Fragment fragment = new ChooseDrugFragment();
                    transaction.replace(R.id.content_frame, fragment).addToBackStack(MediKidConfig.CHOOSE_DRUG_FRAGMENT_TAG);
                    supportInvalidateOptionsMenu(); //Este método chama o onCreateOptionMenu
                }
                break;
            case 0:
                if (!MediKidConfig.ADD_KID_FRAGMENT_TAG.equals(getActiveFragmentTag())){
                    Fragment mFragment = AddKidFragment.newInstance(0,"");
                    transaction.replace(R.id.content_frame, mFragment).addToBackStack(MediKidConfig.ADD_KID_FRAGMENT_TAG);
                    supportInvalidateOptionsMenu();
                }
                break;
            case 1:
                if (!MediKidConfig.ADD_SHARE_FRAGMENT_TAG.equals(getActiveFragmentTag())) {
                    transaction.replace(R.id.content_frame, AddShareFragment.newInstance()).addToBackStack(MediKidConfig.ADD_SHARE_FRAGMENT_TAG);
                    supportInvalidateOptionsMenu();
                }
                break;
            case 2:
                if (!MediKidConfig.WHAT_IS_FRAGMENT_TAG.equals(getActiveFragmentTag())) {
                    // The stylesheet is inlined as a style element in front of the page body, so
                    // HTMLFragment gets one self-contained HTML string; the logo and short key are
                    // passed through unchanged.
                    String content = readFromAssetsFile("html/other.html");
                    String style = readFromAssetsFile("html/style.css");
                    transaction.replace(R.id.content_frame, HTMLFragment.newInstance(title[position], "<style>" + style + "</style>" + content, true, R.drawable.logo_iburon, "ibup")).addToBackStack(MediKidConfig.WHAT_IS_FRAGMENT_TAG);
                    supportInvalidateOptionsMenu();
                    // Cases 2 and 3 report the same analytics screen.
                    UtilAnalytics.sendScreenView(this, UtilAnalytics.STATS_SCREEN_WHAT_IS);
                }
                break;
            case 3:
                if (!MediKidConfig.FRAGMENT_TAG_WHAT_IS_PARACETAMOL.equals(getActiveFragmentTag())) {
                    String content = readFromAssetsFile("html/whatis_benuron.html");
                    String style = readFromAssetsFile("html/style.css");
                    transaction.replace(R.id.content_frame, HTMLFragment.newInstance(title[position], "<style>" + style + "</style>" + content, true, R.drawable.logo_benuron, "parac")).addToBackStack(MediKidConfig.FRAGMENT_TAG_WHAT_IS_PARACETAMOL);
                    supportInvalidateOptionsMenu();
                    UtilAnalytics.sendScreenView(this, UtilAnalytics.STATS_SCREEN_WHAT_IS);
                }
                break;
            case 4:
                transaction.replace(R.id.content_frame, AdviceListFragment.newInstance(AdviceListFragment.TYPE_CONSELHOS)).addToBackStack(MediKidConfig.GOOD_PRACTICE_FRAGMENT_TAG);
                supportInvalidateOptionsMenu();
                break;
            case 5:
                transaction.replace(R.id.content_frame, AdviceListFragment.newInstance(AdviceListFragment.TYPE_DICAS)).addToBackStack(MediKidConfig.FRAGMENT_TAG_DICAS);
                supportInvalidateOptionsMenu();
                break;
            case 6:
                transaction.replace(R.id.content_frame, HelpFragment.newInstance()).addToBackStack(MediKidConfig.FRAGMENT_TAG_HELP);
                supportInvalidateOptionsMenu();
                break;
            case 7:
                if (!MediKidConfig.ABOUT_FRAGMENT_TAG.equals(getActiveFragmentTag())) {
                    String content = readFromAssetsFile("html/about.html");
                    // The about page uses the shorter overload with no stylesheet, logo or key.
                    transaction.replace(R.id.content_frame, HTMLFragment.newInstance(title[position], content, false)).addToBackStack(MediKidConfig.ABOUT_FRAGMENT_TAG);
                    supportInvalidateOptionsMenu();
                    UtilAnalytics.sendScreenView(this, UtilAnalytics.STATS_SCREEN_ABOUT);
                }
                break;
            case 8:
                // Sharing opens the system chooser and adds nothing to the transaction, so the
                // commit below is empty and the back stack is unchanged.
                ShareCompat.IntentBuilder.from(this)
                        .setType("text/plain")
                        .setChooserTitle("febre-i-dor")
                        .setSubject("febre-i-dor")
                        .setText("Descubra a app gratuita que acompanha a medicação dos seus filhos em episódios de febre e dor. Disponível para Android e iOS. Informações em https://www.app-info.example")
                        .startChooser();
                break;
        }
		// The commit runs for every position, including one that matches no case.
		transaction.commit();
		// The row is checked even when no new fragment was added.
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * Reads a UTF-8 asset line by line; readLine drops line terminators, so "a\nb" comes back as
	 * "ab". On an IOException it prints the trace and returns whatever was read so far, which is
	 * "" when the file cannot be opened.
	 */
	private String readFromAssetsFile(String assetsFileName){
		StringBuilder returnString = new StringBuilder();
		try {
			InputStream allInputStream = getAssets().open(assetsFileName);
			BufferedReader buffreader = new BufferedReader(new InputStreamReader(allInputStream,"UTF-8"));
			String line;
			while (( line = buffreader.readLine()) != null) {
				returnString.append(line);
			}
			buffreader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnString.toString();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Passes the change on to the toggle so its drawer icon updates as well.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stores the title and shows it on the toolbar at once.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(mDrawerList);
					return true;
				}

				if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
					// Last fragment before exit application, so close app.
					finish();
					return true;
				}

				break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
