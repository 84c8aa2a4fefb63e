/*
 * Shows a scrollable list of countries, each row with a flag and a name, and lets the user pick
 * one as their country. The list comes from a JSON array built in code when the screen is created;
 * an inner adapter reads rows from that array by position, and the item click handler reads the
 * same objects. Choosing a row asks for confirmation. On "yes" the two-letter code is handed to
 * Country, DBBackend.cleanOrganizations runs, and an organization sync starts behind a progress
 * dialog. When the sync's callback reports loading finished, the dialog closes and the screen
 * finishes.
 */
package lk.letsta.whitelabel.usersettings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.ActivityWithToolbar;
import lk.letsta.whitelabel.models.Country;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.network.LTCallback;
import lk.letsta.whitelabel.support.DBBackend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that picks the user's country from a fixed list. It depends on the base toolbar activity
 * for its layout and action bar. The countryList field is filled once in onCreate, and the adapter
 * and click handler both read from it.
 */
public class SetLocationActivity  extends ActivityWithToolbar {
    /**
     * Parsed country entries in display order, each an object with "alpha2", "image" and "country"
     * strings. It is set once by createCountryList and then only read, by the adapter and, through
     * it, by the click handler.
     */
    JSONArray countryList;

    /** The dialog shown while the organizations sync; it is dismissed when the screen goes. */
    private ProgressDialog progressDialog;

	/**
	 * Builds the list before wiring it up. createCountryList runs first so countryList is filled
	 * before the adapter is attached and the ListView starts asking for its count and rows.
	 */
	@Override
protected void onCreate(Bundle savedInstanceState) {
		// This class never sets a content view itself. findViewById below finds the list only if
		// the layout named by getLayout is already in place once this call returns.
		super.onCreate(savedInstanceState);
		
		// Must come before setAdapter. Once the adapter is attached, getCount reads
		// countryList.length(), so the array has to be parsed by then.
		createCountryList();
		
		// The cast expects R.id.listView in the activity layout to be a ListView.
		ListView listView = (ListView) findViewById(R.id.listView);
		// Final so the anonymous click listener can use the adapter's getItem. That gives the
		// click the same JSONObject the row was drawn from.
		final CountryAdapter adapter = new CountryAdapter();
    	// From here the ListView pulls counts and row views from the adapter whenever it lays out
    	// or scrolls.
    	listView.setAdapter(adapter);
    	// A tap opens a confirmation dialog. Nothing changes until the user presses the positive
    	// button, so a stray tap does no harm.
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// position is the row index, and it maps straight to the same index in countryList.
			// For example, tapping the row drawn from the entry with alpha2 "LK" yields that same
			// object here.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Covers JSONException from getString when an entry lacks a key, plus any other
				// failure while building the dialog. In either case nothing is shown and nothing
				// is changed.
				try {
					
					// getItem never returns null. If the index fails it returns an empty
					// JSONObject, and then the getString calls below throw and land in the catch.
					final JSONObject country = adapter.getItem(position);
					// The human-readable name used only in the dialog text. With "Sri Lanka" the
					// message reads "Are you in Sri Lanka?".
					final String countryName = country.getString("country");
					// The two-letter code that is actually saved, such as "LK". It is final
					// because the positive-button listener uses it after this method has returned.
					final String countryCode = country.getString("alpha2");
					
					// The dialog is built fresh on each tap, and its buttons carry the captured
					// name and code for this one row. The title and message strings are hard-coded
					// here, while the button labels come from the platform's yes and no strings.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(SetLocationActivity.this)
					.setTitle("Confirm Country Selection")
					.setMessage("Are you in " + countryName + "?")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            // Runs only on confirmation. The order matters: the country is set and
			            // cleanOrganizations is called before the progress dialog appears and the
			            // sync starts.
			            public void onClick(DialogInterface dialog, int which) { 
			            	// Passes the confirmed code, for example "LK", together with this
			            	// activity as the Context.
			            	Country.setCountry(SetLocationActivity.this, countryCode);
			            	// Called after the new country is set and before Organization.sync is
			            	// started. That keeps this call ahead of the sync for each
			            	// confirmation.
			            	DBBackend.cleanOrganizations();
			            	
			            	// The local final reference is what the sync callback captures, so
			            	// finishLoading closes this exact dialog even if the field is
			            	// reassigned.
			            	final ProgressDialog p = new ProgressDialog(SetLocationActivity.this);
			            	// Also stored in the field so onDestroy can dismiss it if the activity
			            	// is torn down while the sync is still running. Otherwise the dialog
			            	// would outlive its window.
			            	progressDialog = p;
			            	// The title reuses the same string resource as the action bar title
			            	// set at the end of onCreate.
			            	p.setTitle(getString(R.string.activity_change_country));
			    			// The message text comes from R.string.login_progress_signing_in,
			    			// which this screen uses while the sync is pending.
			    			p.setMessage(getString(R.string.login_progress_signing_in));
			    			// Shown before the sync call is made, so the dialog is already up by
			    			// the time any callback can try to dismiss it.
			    			p.show();
			            	
			    			// The callback is constructed with this activity. All the work is
			    			// placed in finishLoading, so the dialog closes and the screen
			    			// finishes there rather than in processData.
			    			Organization.sync(SetLocationActivity.this, new LTCallback<Organization[]>(SetLocationActivity.this) {
								// The returned organizations are ignored here. This screen only
								// waits for the sync to end and does not use its results.
								@Override
								public void processData(Organization[] results) {}
								
								// Closes the progress dialog and then finishes the activity.
								// finish is reached even if the dialog is already gone, so the
								// screen still closes in that case.
								@Override
								public void finishLoading() {
									// Skips the dismiss when the dialog is no longer showing, for
									// example when onDestroy has already closed it.
									if (p.isShowing()) {
										// Dismissed before finish so the dialog is not left
										// attached to a window that is going away.
										p.dismiss();
									}
									// Ends the screen once loading has finished.
									SetLocationActivity.this.finish();
								}
							});
			    			
					}})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						
						// Left empty on purpose. An AlertDialog button closes the dialog by
						// itself, so "no" simply returns to the list with nothing changed.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert);
					// show() builds and displays the dialog. Everything after this point happens
					// in the button listeners.
					alertDialog.show();
				} catch (Exception e) {
					// Only logs the exception. The user sees no dialog and no state is touched.
					e.printStackTrace();
				}
			}
    		
    	});
    	
    	// Sets the toolbar title through the base activity's helper, using the same string the
    	// progress dialog uses as its title.
    	setActionBarTitle(R.string.activity_change_country);
    	// Passes the platform's transparent colour resource as the logo, so no visible logo is
    	// drawn beside the title.
    	getSupportActionBar().setLogo(android.R.color.transparent);
	}

	/**
	 * Cleans up the progress dialog if the activity is destroyed while a sync is still in flight,
	 * whatever the reason.
	 */
	@Override
	protected void onDestroy() {
		// The field is null until the user has confirmed a country at least once. The null check
		// lets the screen close cleanly when no sync was ever started.
		if (progressDialog != null && progressDialog.isShowing()) {
			// Dismissing here, rather than relying on finishLoading, keeps a showing dialog from
			// being left attached to a destroyed activity window.
			progressDialog.dismiss();
		}
		// Called after the dialog is dismissed, so the dialog goes before the activity's own
		// teardown runs.
		super.onDestroy();
	}

	/**
	 * Names the layout resource for this screen. It must contain the ListView with id listView
	 * that onCreate looks up.
	 */
	@Override
	protected int getLayout() {
		// The row layout is separate: each row is inflated from R.layout.cell_country in the
		// adapter.
		return R.layout.activity_set_location;
	}
	
	/**
	 * Parses the fixed country list into countryList. Each entry carries a two-letter code under
	 * "alpha2", a drawable name under "image" and a display name under "country".
	 */
	private void createCountryList() {
        // On a parse failure the exception is only logged, and countryList keeps whatever value it
        // had before the call.
        try {
            // The array order is the on-screen order, because the adapter indexes the array
            // directly. Each "image" value is looked up as a drawable name in getView, for example
            // "flag_lk" for the entry with alpha2 "LK". The embedded newlines and spaces are only
            // whitespace to the JSON parser, and non-ASCII names such as "Côte d'Ivoire" are
            // ordinary Java string characters.
            String json = "[\n" +
                    "{ \"alpha2\" :   \"CL\", \"image\" :      \"flag_cl\", \"country\" :    \"Chile\" }, \n" +
            		"{ \"alpha2\" :   \"AF\", \"image\" :      \"flag_af\", \"country\" :    \"Afghanistan\" }, \n" +
                    "{ \"alpha2\" :   \"AX\", \"image\" :      \"flag_ax\", \"country\" :    \"Åland Islands\" }, \n" +
                    "{ \"alpha2\" :   \"AL\", \"image\" :      \"flag_al\", \"country\" :    \"Albania\" }, \n" +
                    "{ \"alpha2\" :   \"DZ\", \"image\" :      \"flag_dz\", \"country\" :    \"Algeria\" }, \n" +
                    "{ \"alpha2\" :   \"AS\", \"image\" :      \"flag_as\", \"country\" :    \"American Samoa\" }, \n" +
                    "{ \"alpha2\" :   \"AD\", \"image\" :      \"flag_ad\", \"country\" :    \"Andorra\" }, \n" +
                    "{ \"alpha2\" :   \"AO\", \"image\" :      \"flag_ao\", \"country\" :    \"Angola\" }, \n" +
                    "{ \"alpha2\" :   \"AI\", \"image\" :      \"flag_ai\", \"country\" :    \"Anguilla\" }, \n" +
                    "{ \"alpha2\" :   \"AQ\", \"image\" :      \"flag_aq\", \"country\" :    \"Antarctica\" }, \n" +
                    "{ \"alpha2\" :   \"AG\", \"image\" :      \"flag_ag\", \"country\" :    \"Antigua and Barbuda\" }, \n" +
                    "{ \"alpha2\" :   \"AR\", \"image\" :      \"flag_ar\", \"country\" :    \"Argentina\" }, \n" +
                    "{ \"alpha2\" :   \"AM\", \"image\" :      \"flag_am\", \"country\" :    \"Armenia\" }, \n" +
                    "{ \"alpha2\" :   \"AW\", \"image\" :      \"flag_aw\", \"country\" :    \"Aruba\" }, \n" +
                    "{ \"alpha2\" :   \"AU\", \"image\" :      \"flag_au\", \"country\" :    \"Australia\" }, \n" +
                    "{ \"alpha2\" :   \"AT\", \"image\" :      \"flag_at\", \"country\" :    \"Austria\" }, \n" +
                    "{ \"alpha2\" :   \"AZ\", \"image\" :      \"flag_az\", \"country\" :    \"Azerbaijan\" }, \n" +
                    "{ \"alpha2\" :   \"BS\", \"image\" :      \"flag_bs\", \"country\" :    \"Bahamas\" }, \n" +
                    "{ \"alpha2\" :   \"BH\", \"image\" :      \"flag_bh\", \"country\" :    \"Bahrain\" }, \n" +
                    "{ \"alpha2\" :   \"BD\", \"image\" :      \"flag_bd\", \"country\" :    \"Bangladesh\" }, \n" +
                    "{ \"alpha2\" :   \"BB\", \"image\" :      \"flag_bb\", \"country\" :    \"Barbados\" }, \n" +
                    "{ \"alpha2\" :   \"BY\", \"image\" :      \"flag_by\", \"country\" :    \"Belarus\" }, \n" +
                    "{ \"alpha2\" :   \"BE\", \"image\" :      \"flag_be\", \"country\" :    \"Belgium\" }, \n" +
                    "{ \"alpha2\" :   \"BZ\", \"image\" :      \"flag_bz\", \"country\" :    \"Belize\" }, \n" +
                    "{ \"alpha2\" :   \"BJ\", \"image\" :      \"flag_bj\", \"country\" :    \"Benin\" }, \n" +
                    "{ \"alpha2\" :   \"BM\", \"image\" :      \"flag_bm\", \"country\" :    \"Bermuda\" }, \n" +
                    "{ \"alpha2\" :   \"BT\", \"image\" :      \"flag_bt\", \"country\" :    \"Bhutan\" }, \n" +
                    "{ \"alpha2\" :   \"BO\", \"image\" :      \"flag_bo\", \"country\" :    \"Bolivia, Plurinational State of\" }, \n" +
                    "{ \"alpha2\" :   \"BQ\", \"image\" :      \"flag_bq\", \"country\" :    \"Bonaire, Sint Eustatius and Saba\" }, \n" +
                    "{ \"alpha2\" :   \"BA\", \"image\" :      \"flag_ba\", \"country\" :    \"Bosnia and Herzegovina\" }, \n" +
                    "{ \"alpha2\" :   \"BW\", \"image\" :      \"flag_bw\", \"country\" :    \"Botswana\" }, \n" +
                    "{ \"alpha2\" :   \"BV\", \"image\" :      \"flag_bv\", \"country\" :    \"Bouvet Island\" }, \n" +
                    "{ \"alpha2\" :   \"BR\", \"image\" :      \"flag_br\", \"country\" :    \"Brazil\" }, \n" +
                    "{ \"alpha2\" :   \"IO\", \"image\" :      \"flag_io\", \"country\" :    \"British Indian Ocean Territory\" }, \n" +
                    "{ \"alpha2\" :   \"BN\", \"image\" :      \"flag_bn\", \"country\" :    \"Brunei Darussalam\" }, \n" +
                    "{ \"alpha2\" :   \"BG\", \"image\" :      \"flag_bg\", \"country\" :    \"Bulgaria\" }, \n" +
                    "{ \"alpha2\" :   \"BF\", \"image\" :      \"flag_bf\", \"country\" :    \"Burkina Faso\" }, \n" +
                    "{ \"alpha2\" :   \"BI\", \"image\" :      \"flag_bi\", \"country\" :    \"Burundi\" }, \n" +
                    "{ \"alpha2\" :   \"KH\", \"image\" :      \"flag_kh\", \"country\" :    \"Cambodia\" }, \n" +
                    "{ \"alpha2\" :   \"CM\", \"image\" :      \"flag_cm\", \"country\" :    \"Cameroon\" }, \n" +
                    "{ \"alpha2\" :   \"CA\", \"image\" :      \"flag_ca\", \"country\" :    \"Canada\" }, \n" +
                    "{ \"alpha2\" :   \"CV\", \"image\" :      \"flag_cv\", \"country\" :    \"Cape Verde\" }, \n" +
                    "{ \"alpha2\" :   \"KY\", \"image\" :      \"flag_ky\", \"country\" :    \"Cayman Islands\" }, \n" +
                    "{ \"alpha2\" :   \"CF\", \"image\" :      \"flag_cf\", \"country\" :    \"Central African Republic\" }, \n" +
                    "{ \"alpha2\" :   \"TD\", \"image\" :      \"flag_td\", \"country\" :    \"Chad\" }, \n" +
                    "{ \"alpha2\" :   \"CN\", \"image\" :      \"flag_cn\", \"country\" :    \"China\" }, \n" +
                    "{ \"alpha2\" :   \"CX\", \"image\" :      \"flag_cx\", \"country\" :    \"Christmas Island\" }, \n" +
                    "{ \"alpha2\" :   \"CC\", \"image\" :      \"flag_cc\", \"country\" :    \"Cocos (Keeling) Islands\" }, \n" +
                    "{ \"alpha2\" :   \"CO\", \"image\" :      \"flag_co\", \"country\" :    \"Colombia\" }, \n" +
                    "{ \"alpha2\" :   \"KM\", \"image\" :      \"flag_km\", \"country\" :    \"Comoros\" }, \n" +
                    "{ \"alpha2\" :   \"CD\", \"image\" :      \"flag_cd\", \"country\" :    \"Congo, the Democratic Republic of the\" }, \n" +
                    "{ \"alpha2\" :   \"CG\", \"image\" :      \"flag_cg\", \"country\" :    \"Congo\" }, \n" +
                    "{ \"alpha2\" :   \"CK\", \"image\" :      \"flag_ck\", \"country\" :    \"Cook Islands\" }, \n" +
                    "{ \"alpha2\" :   \"CR\", \"image\" :      \"flag_cr\", \"country\" :    \"Costa Rica\" }, \n" +
                    "{ \"alpha2\" :   \"CI\", \"image\" :      \"flag_ci\", \"country\" :    \"Côte d'Ivoire\" }, \n" +
                    "{ \"alpha2\" :   \"HR\", \"image\" :      \"flag_hr\", \"country\" :    \"Croatia\" }, \n" +
                    "{ \"alpha2\" :   \"CU\", \"image\" :      \"flag_cu\", \"country\" :    \"Cuba\" }, \n" +
                    "{ \"alpha2\" :   \"CW\", \"image\" :      \"flag_cw\", \"country\" :    \"Curaçao\" }, \n" +
                    "{ \"alpha2\" :   \"CY\", \"image\" :      \"flag_cy\", \"country\" :    \"Cyprus\" }, \n" +
                    "{ \"alpha2\" :   \"CZ\", \"image\" :      \"flag_cz\", \"country\" :    \"Czech Republic\" }, \n" +
                    "{ \"alpha2\" :   \"DK\", \"image\" :      \"flag_dk\", \"country\" :    \"Denmark\" }, \n" +
                    "{ \"alpha2\" :   \"DJ\", \"image\" :      \"flag_dj\", \"country\" :    \"Djibouti\" }, \n" +
                    "{ \"alpha2\" :   \"DM\", \"image\" :      \"flag_dm\", \"country\" :    \"Dominica\" }, \n" +
                    "{ \"alpha2\" :   \"DO\", \"image\" :      \"flag_do\", \"country\" :    \"Dominican Republic\" }, \n" +
                    "{ \"alpha2\" :   \"EC\", \"image\" :      \"flag_ec\", \"country\" :    \"Ecuador\" }, \n" +
                    "{ \"alpha2\" :   \"EG\", \"image\" :      \"flag_eg\", \"country\" :    \"Egypt\" }, \n" +
                    "{ \"alpha2\" :   \"SV\", \"image\" :      \"flag_sv\", \"country\" :    \"El Salvador\" }, \n" +
                    "{ \"alpha2\" :   \"GQ\", \"image\" :      \"flag_gq\", \"country\" :    \"Equatorial Guinea\" }, \n" +
                    "{ \"alpha2\" :   \"ER\", \"image\" :      \"flag_er\", \"country\" :    \"Eritrea\" }, \n" +
                    "{ \"alpha2\" :   \"EE\", \"image\" :      \"flag_ee\", \"country\" :    \"Estonia\" }, \n" +
                    "{ \"alpha2\" :   \"ET\", \"image\" :      \"flag_et\", \"country\" :    \"Ethiopia\" }, \n" +
                    "{ \"alpha2\" :   \"FK\", \"image\" :      \"flag_fk\", \"country\" :    \"Falkland Islands (Malvinas)\" }, \n" +
                    "{ \"alpha2\" :   \"FO\", \"image\" :      \"flag_fo\", \"country\" :    \"Faroe Islands\" }, \n" +
                    "{ \"alpha2\" :   \"FJ\", \"image\" :      \"flag_fj\", \"country\" :    \"Fiji\" }, \n" +
                    "{ \"alpha2\" :   \"FI\", \"image\" :      \"flag_fi\", \"country\" :    \"Finland\" }, \n" +
                    "{ \"alpha2\" :   \"FR\", \"image\" :      \"flag_fr\", \"country\" :    \"France\" }, \n" +
                    "{ \"alpha2\" :   \"GF\", \"image\" :      \"flag_gf\", \"country\" :    \"French Guiana\" }, \n" +
                    "{ \"alpha2\" :   \"PF\", \"image\" :      \"flag_pf\", \"country\" :    \"French Polynesia\" }, \n" +
                    "{ \"alpha2\" :   \"TF\", \"image\" :      \"flag_tf\", \"country\" :    \"French Southern Territories\" }, \n" +
                    "{ \"alpha2\" :   \"GA\", \"image\" :      \"flag_ga\", \"country\" :    \"Gabon\" }, \n" +
                    "{ \"alpha2\" :   \"GM\", \"image\" :      \"flag_gm\", \"country\" :    \"Gambia\" }, \n" +
                    "{ \"alpha2\" :   \"GE\", \"image\" :      \"flag_ge\", \"country\" :    \"Georgia\" }, \n" +
                    "{ \"alpha2\" :   \"DE\", \"image\" :      \"flag_de\", \"country\" :    \"Germany\" }, \n" +
                    "{ \"alpha2\" :   \"GH\", \"image\" :      \"flag_gh\", \"country\" :    \"Ghana\" }, \n" +
                    "{ \"alpha2\" :   \"GI\", \"image\" :      \"flag_gi\", \"country\" :    \"Gibraltar\" }, \n" +
                    "{ \"alpha2\" :   \"GR\", \"image\" :      \"flag_gr\", \"country\" :    \"Greece\" }, \n" +
                    "{ \"alpha2\" :   \"GL\", \"image\" :      \"flag_gl\", \"country\" :    \"Greenland\" }, \n" +
                    "{ \"alpha2\" :   \"GD\", \"image\" :      \"flag_gd\", \"country\" :    \"Grenada\" }, \n" +
                    "{ \"alpha2\" :   \"GP\", \"image\" :      \"flag_gp\", \"country\" :    \"Guadeloupe\" }, \n" +
                    "{ \"alpha2\" :   \"GU\", \"image\" :      \"flag_gu\", \"country\" :    \"Guam\" }, \n" +
                    "{ \"alpha2\" :   \"GT\", \"image\" :      \"flag_gt\", \"country\" :    \"Guatemala\" }, \n" +
                    "{ \"alpha2\" :   \"GG\", \"image\" :      \"flag_gg\", \"country\" :    \"Guernsey\" }, \n" +
                    "{ \"alpha2\" :   \"GW\", \"image\" :      \"flag_gw\", \"country\" :    \"Guinea-Bissau\" }, \n" +
                    "{ \"alpha2\" :   \"GN\", \"image\" :      \"flag_gn\", \"country\" :    \"Guinea\" }, \n" +
                    "{ \"alpha2\" :   \"GY\", \"image\" :      \"flag_gy\", \"country\" :    \"Guyana\" }, \n" +
                    "{ \"alpha2\" :   \"HT\", \"image\" :      \"flag_ht\", \"country\" :    \"Haiti\" }, \n" +
                    "{ \"alpha2\" :   \"HM\", \"image\" :      \"flag_hm\", \"country\" :    \"Heard Island and McDonald Islands\" }, \n" +
                    "{ \"alpha2\" :   \"VA\", \"image\" :      \"flag_va\", \"country\" :    \"Holy See (Vatican City State)\" }, \n" +
                    "{ \"alpha2\" :   \"HN\", \"image\" :      \"flag_hn\", \"country\" :    \"Honduras\" }, \n" +
                    "{ \"alpha2\" :   \"HK\", \"image\" :      \"flag_hk\", \"country\" :    \"Hong Kong\" }, \n" +
                    "{ \"alpha2\" :   \"HU\", \"image\" :      \"flag_hu\", \"country\" :    \"Hungary\" }, \n" +
                    "{ \"alpha2\" :   \"IS\", \"image\" :      \"flag_is\", \"country\" :    \"Iceland\" }, \n" +
                    "{ \"alpha2\" :   \"IN\", \"image\" :      \"flag_in\", \"country\" :    \"India\" }, \n" +
                    "{ \"alpha2\" :   \"ID\", \"image\" :      \"flag_id\", \"country\" :    \"Indonesia\" }, \n" +
                    "{ \"alpha2\" :   \"IR\", \"image\" :      \"flag_ir\", \"country\" :    \"Iran, Islamic Republic of\" }, \n" +
                    "{ \"alpha2\" :   \"IQ\", \"image\" :      \"flag_iq\", \"country\" :    \"Iraq\" }, \n" +
                    "{ \"alpha2\" :   \"IE\", \"image\" :      \"flag_ie\", \"country\" :    \"Ireland\" }, \n" +
                    "{ \"alpha2\" :   \"IM\", \"image\" :      \"flag_im\", \"country\" :    \"Isle of Man\" }, \n" +
                    "{ \"alpha2\" :   \"IL\", \"image\" :      \"flag_il\", \"country\" :    \"Israel\" }, \n" +
                    "{ \"alpha2\" :   \"IT\", \"image\" :      \"flag_it\", \"country\" :    \"Italy\" }, \n" +
                    "{ \"alpha2\" :   \"JM\", \"image\" :      \"flag_jm\", \"country\" :    \"Jamaica\" }, \n" +
                    "{ \"alpha2\" :   \"JP\", \"image\" :      \"flag_jp\", \"country\" :    \"Japan\" }, \n" +
                    "{ \"alpha2\" :   \"JE\", \"image\" :      \"flag_je\", \"country\" :    \"Jersey\" }, \n" +
                    "{ \"alpha2\" :   \"JO\", \"image\" :      \"flag_jo\", \"country\" :    \"Jordan\" }, \n" +
                    "{ \"alpha2\" :   \"KZ\", \"image\" :      \"flag_kz\", \"country\" :    \"Kazakhstan\" }, \n" +
                    "{ \"alpha2\" :   \"KE\", \"image\" :      \"flag_ke\", \"country\" :    \"Kenya\" }, \n" +
                    "{ \"alpha2\" :   \"KI\", \"image\" :      \"flag_ki\", \"country\" :    \"Kiribati\" }, \n" +
                    "{ \"alpha2\" :   \"KP\", \"image\" :      \"flag_kp\", \"country\" :    \"Korea, Democratic People's Republic of\" }, \n" +
                    "{ \"alpha2\" :   \"KR\", \"image\" :      \"flag_kr\", \"country\" :    \"Korea, Republic of\" }, \n" +
                    "{ \"alpha2\" :   \"KW\", \"image\" :      \"flag_kw\", \"country\" :    \"Kuwait\" }, \n" +
                    "{ \"alpha2\" :   \"KG\", \"image\" :      \"flag_kg\", \"country\" :    \"Kyrgyzstan\" }, \n" +
                    "{ \"alpha2\" :   \"LA\", \"image\" :      \"flag_la\", \"country\" :    \"Lao People's Democratic Republic\" }, \n" +
                    "{ \"alpha2\" :   \"LV\", \"image\" :      \"flag_lv\", \"country\" :    \"Latvia\" }, \n" +
                    "{ \"alpha2\" :   \"LB\", \"image\" :      \"flag_lb\", \"country\" :    \"Lebanon\" }, \n" +
                    "{ \"alpha2\" :   \"LS\", \"image\" :      \"flag_ls\", \"country\" :    \"Lesotho\" }, \n" +
                    "{ \"alpha2\" :   \"LR\", \"image\" :      \"flag_lr\", \"country\" :    \"Liberia\" }, \n" +
                    "{ \"alpha2\" :   \"LY\", \"image\" :      \"flag_ly\", \"country\" :    \"Libya\" }, \n" +
                    "{ \"alpha2\" :   \"LI\", \"image\" :      \"flag_li\", \"country\" :    \"Liechtenstein\" }, \n" +
                    "{ \"alpha2\" :   \"LT\", \"image\" :      \"flag_lt\", \"country\" :    \"Lithuania\" }, \n" +
                    "{ \"alpha2\" :   \"LU\", \"image\" :      \"flag_lu\", \"country\" :    \"Luxembourg\" }, \n" +
                    "{ \"alpha2\" :   \"MO\", \"image\" :      \"flag_mo\", \"country\" :    \"Macao\" }, \n" +
                    "{ \"alpha2\" :   \"MK\", \"image\" :      \"flag_mk\", \"country\" :    \"Macedonia, the former Yugoslav Republic of\" }, \n" +
                    "{ \"alpha2\" :   \"MG\", \"image\" :      \"flag_mg\", \"country\" :    \"Madagascar\" }, \n" +
                    "{ \"alpha2\" :   \"MW\", \"image\" :      \"flag_mw\", \"country\" :    \"Malawi\" }, \n" +
                    "{ \"alpha2\" :   \"MY\", \"image\" :      \"flag_my\", \"country\" :    \"Malaysia\" }, \n" +
                    "{ \"alpha2\" :   \"MV\", \"image\" :      \"flag_mv\", \"country\" :    \"Maldives\" }, \n" +
                    "{ \"alpha2\" :   \"ML\", \"image\" :      \"flag_ml\", \"country\" :    \"Mali\" }, \n" +
                    "{ \"alpha2\" :   \"MT\", \"image\" :      \"flag_mt\", \"country\" :    \"Malta\" }, \n" +
                    "{ \"alpha2\" :   \"MH\", \"image\" :      \"flag_mh\", \"country\" :    \"Marshall Islands\" }, \n" +
                    "{ \"alpha2\" :   \"MQ\", \"image\" :      \"flag_mq\", \"country\" :    \"Martinique\" }, \n" +
                    "{ \"alpha2\" :   \"MR\", \"image\" :      \"flag_mr\", \"country\" :    \"Mauritania\" }, \n" +
                    "{ \"alpha2\" :   \"MU\", \"image\" :      \"flag_mu\", \"country\" :    \"Mauritius\" }, \n" +
                    "{ \"alpha2\" :   \"YT\", \"image\" :      \"flag_yt\", \"country\" :    \"Mayotte\" }, \n" +
                    "{ \"alpha2\" :   \"MX\", \"image\" :      \"flag_mx\", \"country\" :    \"Mexico\" }, \n" +
                    "{ \"alpha2\" :   \"FM\", \"image\" :      \"flag_fm\", \"country\" :    \"Micronesia, Federated States of\" }, \n" +
                    "{ \"alpha2\" :   \"MD\", \"image\" :      \"flag_md\", \"country\" :    \"Moldova, Republic of\" }, \n" +
                    "{ \"alpha2\" :   \"MC\", \"image\" :      \"flag_mc\", \"country\" :    \"Monaco\" }, \n" +
                    "{ \"alpha2\" :   \"MN\", \"image\" :      \"flag_mn\", \"country\" :    \"Mongolia\" }, \n" +
                    "{ \"alpha2\" :   \"ME\", \"image\" :      \"flag_me\", \"country\" :    \"Montenegro\" }, \n" +
                    "{ \"alpha2\" :   \"MS\", \"image\" :      \"flag_ms\", \"country\" :    \"Montserrat\" }, \n" +
                    "{ \"alpha2\" :   \"MA\", \"image\" :      \"flag_ma\", \"country\" :    \"Morocco\" }, \n" +
                    "{ \"alpha2\" :   \"MZ\", \"image\" :      \"flag_mz\", \"country\" :    \"Mozambique\" }, \n" +
                    "{ \"alpha2\" :   \"MM\", \"image\" :      \"flag_mm\", \"country\" :    \"Myanmar\" }, \n" +
                    "{ \"alpha2\" :   \"NA\", \"image\" :      \"flag_na\", \"country\" :    \"Namibia\" }, \n" +
                    "{ \"alpha2\" :   \"NR\", \"image\" :      \"flag_nr\", \"country\" :    \"Nauru\" }, \n" +
                    "{ \"alpha2\" :   \"NP\", \"image\" :      \"flag_np\", \"country\" :    \"Nepal\" }, \n" +
                    "{ \"alpha2\" :   \"NL\", \"image\" :      \"flag_nl\", \"country\" :    \"Netherlands\" }, \n" +
                    "{ \"alpha2\" :   \"NC\", \"image\" :      \"flag_nc\", \"country\" :    \"New Caledonia\" }, \n" +
                    "{ \"alpha2\" :   \"NZ\", \"image\" :      \"flag_nz\", \"country\" :    \"New Zealand\" }, \n" +
                    "{ \"alpha2\" :   \"NI\", \"image\" :      \"flag_ni\", \"country\" :    \"Nicaragua\" }, \n" +
                    "{ \"alpha2\" :   \"NE\", \"image\" :      \"flag_ne\", \"country\" :    \"Niger\" }, \n" +
                    "{ \"alpha2\" :   \"NG\", \"image\" :      \"flag_ng\", \"country\" :    \"Nigeria\" }, \n" +
                    "{ \"alpha2\" :   \"NU\", \"image\" :      \"flag_nu\", \"country\" :    \"Niue\" }, \n" +
                    "{ \"alpha2\" :   \"NF\", \"image\" :      \"flag_nf\", \"country\" :    \"Norfolk Island\" }, \n" +
                    "{ \"alpha2\" :   \"MP\", \"image\" :      \"flag_mp\", \"country\" :    \"Northern Mariana Islands\" }, \n" +
                    "{ \"alpha2\" :   \"NO\", \"image\" :      \"flag_no\", \"country\" :    \"Norway\" }, \n" +
                    "{ \"alpha2\" :   \"OM\", \"image\" :      \"flag_om\", \"country\" :    \"Oman\" }, \n" +
                    "{ \"alpha2\" :   \"PK\", \"image\" :      \"flag_pk\", \"country\" :    \"Pakistan\" }, \n" +
                    "{ \"alpha2\" :   \"PW\", \"image\" :      \"flag_pw\", \"country\" :    \"Palau\" }, \n" +
                    "{ \"alpha2\" :   \"PS\", \"image\" :      \"flag_ps\", \"country\" :    \"Palestinian Territory, Occupied\" }, \n" +
                    "{ \"alpha2\" :   \"PA\", \"image\" :      \"flag_pa\", \"country\" :    \"Panama\" }, \n" +
                    "{ \"alpha2\" :   \"PG\", \"image\" :      \"flag_pg\", \"country\" :    \"Papua New Guinea\" }, \n" +
                    "{ \"alpha2\" :   \"PY\", \"image\" :      \"flag_py\", \"country\" :    \"Paraguay\" }, \n" +
                    "{ \"alpha2\" :   \"PE\", \"image\" :      \"flag_pe\", \"country\" :    \"Peru\" }, \n" +
                    "{ \"alpha2\" :   \"PH\", \"image\" :      \"flag_ph\", \"country\" :    \"Philippines\" }, \n" +
                    "{ \"alpha2\" :   \"PN\", \"image\" :      \"flag_pn\", \"country\" :    \"Pitcairn\" }, \n" +
                    "{ \"alpha2\" :   \"PL\", \"image\" :      \"flag_pl\", \"country\" :    \"Poland\" }, \n" +
                    "{ \"alpha2\" :   \"PT\", \"image\" :      \"flag_pt\", \"country\" :    \"Portugal\" }, \n" +
                    "{ \"alpha2\" :   \"PR\", \"image\" :      \"flag_pr\", \"country\" :    \"Puerto Rico\" }, \n" +
                    "{ \"alpha2\" :   \"QA\", \"image\" :      \"flag_qa\", \"country\" :    \"Qatar\" }, \n" +
                    "{ \"alpha2\" :   \"RE\", \"image\" :      \"flag_re\", \"country\" :    \"Réunion\" }, \n" +
                    "{ \"alpha2\" :   \"RO\", \"image\" :      \"flag_ro\", \"country\" :    \"Romania\" }, \n" +
                    "{ \"alpha2\" :   \"RU\", \"image\" :      \"flag_ru\", \"country\" :    \"Russian Federation\" }, \n" +
                    "{ \"alpha2\" :   \"RW\", \"image\" :      \"flag_rw\", \"country\" :    \"Rwanda\" }, \n" +
                    "{ \"alpha2\" :   \"BL\", \"image\" :      \"flag_bl\", \"country\" :    \"Saint Barthélemy\" }, \n" +
                    "{ \"alpha2\" :   \"SH\", \"image\" :      \"flag_sh\", \"country\" :    \"Saint Helena, Ascension and Tristan da Cunha\" }, \n" +
                    "{ \"alpha2\" :   \"KN\", \"image\" :      \"flag_kn\", \"country\" :    \"Saint Kitts and Nevis\" }, \n" +
                    "{ \"alpha2\" :   \"LC\", \"image\" :      \"flag_lc\", \"country\" :    \"Saint Lucia\" }, \n" +
                    "{ \"alpha2\" :   \"MF\", \"image\" :      \"flag_mf\", \"country\" :    \"Saint Martin (French part)\" }, \n" +
                    "{ \"alpha2\" :   \"PM\", \"image\" :      \"flag_pm\", \"country\" :    \"Saint Pierre and Miquelon\" }, \n" +
                    "{ \"alpha2\" :   \"VC\", \"image\" :      \"flag_vc\", \"country\" :    \"Saint Vincent and the Grenadines\" }, \n" +
                    "{ \"alpha2\" :   \"WS\", \"image\" :      \"flag_ws\", \"country\" :    \"Samoa\" }, \n" +
                    "{ \"alpha2\" :   \"SM\", \"image\" :      \"flag_sm\", \"country\" :    \"San Marino\" }, \n" +
                    "{ \"alpha2\" :   \"ST\", \"image\" :      \"flag_st\", \"country\" :    \"Sao Tome and Principe\" }, \n" +
                    "{ \"alpha2\" :   \"SA\", \"image\" :      \"flag_sa\", \"country\" :    \"Saudi Arabia\" }, \n" +
                    "{ \"alpha2\" :   \"SN\", \"image\" :      \"flag_sn\", \"country\" :    \"Senegal\" }, \n" +
                    "{ \"alpha2\" :   \"RS\", \"image\" :      \"flag_rs\", \"country\" :    \"Serbia\" }, \n" +
                    "{ \"alpha2\" :   \"SC\", \"image\" :      \"flag_sc\", \"country\" :    \"Seychelles\" }, \n" +
                    "{ \"alpha2\" :   \"SL\", \"image\" :      \"flag_sl\", \"country\" :    \"Sierra Leone\" }, \n" +
                    "{ \"alpha2\" :   \"SG\", \"image\" :      \"flag_sg\", \"country\" :    \"Singapore\" }, \n" +
                    "{ \"alpha2\" :   \"SX\", \"image\" :      \"flag_sx\", \"country\" :    \"Sint Maarten (Dutch part)\" }, \n" +
                    "{ \"alpha2\" :   \"SK\", \"image\" :      \"flag_sk\", \"country\" :    \"Slovakia\" }, \n" +
                    "{ \"alpha2\" :   \"SI\", \"image\" :      \"flag_si\", \"country\" :    \"Slovenia\" }, \n" +
                    "{ \"alpha2\" :   \"SB\", \"image\" :      \"flag_sb\", \"country\" :    \"Solomon Islands\" }, \n" +
                    "{ \"alpha2\" :   \"SO\", \"image\" :      \"flag_so\", \"country\" :    \"Somalia\" }, \n" +
                    "{ \"alpha2\" :   \"ZA\", \"image\" :      \"flag_za\", \"country\" :    \"South Africa\" }, \n" +
                    "{ \"alpha2\" :   \"GS\", \"image\" :      \"flag_gs\", \"country\" :    \"South Georgia and the South Sandwich Islands\" }, \n" +
                    "{ \"alpha2\" :   \"SS\", \"image\" :      \"flag_ss\", \"country\" :    \"South Sudan\" }, \n" +
                    "{ \"alpha2\" :   \"ES\", \"image\" :      \"flag_es\", \"country\" :    \"Spain\" }, \n" +
                    "{ \"alpha2\" :   \"LK\", \"image\" :      \"flag_lk\", \"country\" :    \"Sri Lanka\" }, \n" +
                    "{ \"alpha2\" :   \"SD\", \"image\" :      \"flag_sd\", \"country\" :    \"Sudan\" }, \n" +
                    "{ \"alpha2\" :   \"SR\", \"image\" :      \"flag_sr\", \"country\" :    \"Suriname\" }, \n" +
                    "{ \"alpha2\" :   \"SJ\", \"image\" :      \"flag_sj\", \"country\" :    \"Svalbard and Jan Mayen\" }, \n" +
                    "{ \"alpha2\" :   \"SZ\", \"image\" :      \"flag_sz\", \"country\" :    \"Swaziland\" }, \n" +
                    "{ \"alpha2\" :   \"SE\", \"image\" :      \"flag_se\", \"country\" :    \"Sweden\" }, \n" +
                    "{ \"alpha2\" :   \"CH\", \"image\" :      \"flag_ch\", \"country\" :    \"Switzerland\" }, \n" +
                    "{ \"alpha2\" :   \"SY\", \"image\" :      \"flag_sy\", \"country\" :    \"Syrian Arab Republic\" }, \n" +
                    "{ \"alpha2\" :   \"TW\", \"image\" :      \"flag_tw\", \"country\" :    \"Taiwan, Province of China\" }, \n" +
                    "{ \"alpha2\" :   \"TJ\", \"image\" :      \"flag_tj\", \"country\" :    \"Tajikistan\" }, \n" +
                    "{ \"alpha2\" :   \"TZ\", \"image\" :      \"flag_tz\", \"country\" :    \"Tanzania, United Republic of\" }, \n" +
                    "{ \"alpha2\" :   \"TH\", \"image\" :      \"flag_th\", \"country\" :    \"Thailand\" }, \n" +
                    "{ \"alpha2\" :   \"TL\", \"image\" :      \"flag_tl\", \"country\" :    \"Timor-Leste\" }, \n" +
                    "{ \"alpha2\" :   \"TG\", \"image\" :      \"flag_tg\", \"country\" :    \"Togo\" }, \n" +
                    "{ \"alpha2\" :   \"TK\", \"image\" :      \"flag_tk\", \"country\" :    \"Tokelau\" }, \n" +
                    "{ \"alpha2\" :   \"TO\", \"image\" :      \"flag_to\", \"country\" :    \"Tonga\" }, \n" +
                    "{ \"alpha2\" :   \"TT\", \"image\" :      \"flag_tt\", \"country\" :    \"Trinidad and Tobago\" }, \n" +
                    "{ \"alpha2\" :   \"TN\", \"image\" :      \"flag_tn\", \"country\" :    \"Tunisia\" }, \n" +
                    "{ \"alpha2\" :   \"TR\", \"image\" :      \"flag_tr\", \"country\" :    \"Turkey\" }, \n" +
                    "{ \"alpha2\" :   \"TM\", \"image\" :      \"flag_tm\", \"country\" :    \"Turkmenistan\" }, \n" +
                    "{ \"alpha2\" :   \"TC\", \"image\" :      \"flag_tc\", \"country\" :    \"Turks and Caicos Islands\" }, \n" +
                    "{ \"alpha2\" :   \"TV\", \"image\" :      \"flag_tv\", \"country\" :    \"Tuvalu\" }, \n" +
                    "{ \"alpha2\" :   \"UG\", \"image\" :      \"flag_ug\", \"country\" :    \"Uganda\" }, \n" +
                    "{ \"alpha2\" :   \"UA\", \"image\" :      \"flag_ua\", \"country\" :    \"Ukraine\" }, \n" +
                    "{ \"alpha2\" :   \"AE\", \"image\" :      \"flag_ae\", \"country\" :    \"United Arab Emirates\" }, \n" +
                    "{ \"alpha2\" :   \"GB\", \"image\" :      \"flag_gb\", \"country\" :    \"United Kingdom\" }, \n" +
                    "{ \"alpha2\" :   \"UM\", \"image\" :      \"flag_um\", \"country\" :    \"United States Minor Outlying Islands\" }, \n" +
                    "{ \"alpha2\" :   \"US\", \"image\" :      \"flag_us\", \"country\" :    \"United States\" }, \n" +
                    "{ \"alpha2\" :   \"UY\", \"image\" :      \"flag_uy\", \"country\" :    \"Uruguay\" }, \n" +
                    "{ \"alpha2\" :   \"UZ\", \"image\" :      \"flag_uz\", \"country\" :    \"Uzbekistan\" }, \n" +
                    "{ \"alpha2\" :   \"VU\", \"image\" :      \"flag_vu\", \"country\" :    \"Vanuatu\" }, \n" +
                    "{ \"alpha2\" :   \"VE\", \"image\" :      \"flag_ve\", \"country\" :    \"Venezuela, Bolivarian Republic of\" }, \n" +
                    "{ \"alpha2\" :   \"VN\", \"image\" :      \"flag_vn\", \"country\" :    \"Viet Nam\" }, \n" +
                    "{ \"alpha2\" :   \"VG\", \"image\" :      \"flag_vg\", \"country\" :    \"Virgin Islands, British\" }, \n" +
                    "{ \"alpha2\" :   \"VI\", \"image\" :      \"flag_vi\", \"country\" :    \"Virgin Islands, U.S.\" }, \n" +
                    "{ \"alpha2\" :   \"WF\", \"image\" :      \"flag_wf\", \"country\" :    \"Wallis and Futuna\" }, \n" +
                    "{ \"alpha2\" :   \"EH\", \"image\" :      \"flag_eh\", \"country\" :    \"Western Sahara\" }, \n" +
                    "{ \"alpha2\" :   \"YE\", \"image\" :      \"flag_ye\", \"country\" :    \"Yemen\" }, \n" +
                    "{ \"alpha2\" :   \"ZM\", \"image\" :      \"flag_zm\", \"country\" :    \"Zambia\" }, \n" +
                    "{ \"alpha2\" :   \"ZW\", \"image\" :      \"flag_zw\", \"country\" :    \"Zimbabwe\" }\n]";
            // The array is assigned only if the whole string parses. A syntax error anywhere means
            // no part of the list is kept.
            this.countryList = new JSONArray(json);
        } catch (Exception e) {
            // Only logs the exception, so a parse failure leaves the screen without a newly parsed
            // list.
            e.printStackTrace();
        }
    }

    /**
     * Inner class so it can read the activity's countryList and use its resources and package
     * name. Rows are always drawn from the current contents of that array.
     */
    class CountryAdapter extends BaseAdapter {

        /**
         * The row count is the number of entries in the parsed array.
         */
        @Override
        public int getCount() {
            // Reads countryList through the outer instance each time it is called. The array does
            // not change after onCreate, so the count stays the same for the life of the screen.
            return SetLocationActivity.this.countryList.length();
        }

        /**
         * Returns the entry at the given index. The return type is narrowed to JSONObject, so
         * callers need no cast.
         */
        @Override
        public JSONObject getItem(int location) {
            // Always assigned on both paths below, so the method never returns null.
            JSONObject jsonObject;
            // getJSONObject throws if the index is out of range or the element is not an object.
            try {
                // The object is used exactly as parsed. The click handler and getView both read
                // its "country", "alpha2" and "image" keys.
                jsonObject = SetLocationActivity.this.countryList.getJSONObject(location);
            } catch (Exception e) {
                // The failure is only logged. The row then shows whatever falls out of an empty
                // object.
                e.printStackTrace();
                // An empty object instead of null keeps callers free of null checks. Their
                // getString calls throw JSONException instead, which each caller catches.
                jsonObject = new JSONObject();
            }

            // Either the parsed entry or the empty fallback.
            return jsonObject;
        }

        /**
         * Ids are just positions, since the entries have no numeric id of their own.
         */
        @Override
        public long getItemId(int position) {
            // For example, the third row gets id 2. The click listener uses position, not this id.
            return position;
        }

        /**
         * Fills one row with a flag and a name. A recycled view is reused when the ListView offers
         * one, and both the image and the text are set on every call so no value is left over from
         * a different row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater is fetched on each call. It is only used when there is no view to
            // reuse.
            LayoutInflater inflater = (LayoutInflater) SetLocationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A fresh row is inflated only when none is offered. Passing parent with false uses
            // the parent for layout parameters but leaves attaching the row to the ListView.
            if(convertView == null)
                convertView = inflater.inflate(R.layout.cell_country, parent, false);

            // The same lookup the click handler uses, so the row drawn here and the object clicked
            // are the same entry.
            JSONObject country = getItem(position);
            // The flag and the name each get their own try, so a failure in one still lets the
            // other be set.
            try {
                // Drawables are looked up by name at run time rather than through compiled R ids,
                // because the name comes from the JSON.
                Resources resources = getResources();
                // Maps a name such as "flag_lk" to its drawable id in this app's package.
                // getIdentifier returns 0 when no drawable has that name.
                final int resourceId = resources.getIdentifier(country.getString("image"), "drawable", getPackageName());
                ((ImageView)convertView.findViewById(R.id.imageView)).setImageResource(resourceId);
            } catch (Exception e) {
                // Only logs the exception. The name below is still set.
                e.printStackTrace();
            }

            // Sets the country name on the view with id welcomeMessage in the row layout.
            try {
                ((TextView)convertView.findViewById(R.id.welcomeMessage)).setText(country.getString("country"));
            } catch (Exception e) {
                // A missing "country" key is only logged. The text view is left as it was.
                e.printStackTrace();
            }

            // The same view object that was filled, whether it was recycled or newly inflated.
            return convertView;
        }
    }
}
