/*
 * Shows one patient's case-history form and lets the user load it, save it or print it. The form
 * is made of many multi-select spinners and free-text boxes. On open, getHistory takes one of two
 * paths: for an offline user it fills the present complaint from the local UsersProvider row;
 * otherwise it starts GetHistoryRequestHandler, whose onPostExecute pushes the server's lists into
 * the spinners and builds the desire catalogue behind the dialog. Saving gathers every widget in
 * setAndSaveHistoryData and passes the values, in one fixed positional order, through saveHistory
 * to SaveHistoryRequestHandler, which posts them as a form body. Printing first fills the shared
 * pageContent and totalpages in setPrintPageData, then hands WqPrintDocumentAdapter to the print
 * framework, which reads those two fields.
 */
package in.co.braberex.doctor.booking.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import in.co.braberex.doctor.booking.DoctorBooking;
import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.adapter.CustomListAdapterDialog;
import in.co.braberex.doctor.booking.classes.ClassReadStream;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.classes.InputValidation;
import in.co.braberex.doctor.booking.classes.MultiSelectionSpinner;
import in.co.braberex.doctor.booking.contentProvider.UsersProvider;
import in.co.braberex.doctor.booking.items.ItemClass;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every form widget in a field so the load, save and print paths can all reach it. The
 * activity is also the touch listener for the free-text boxes. The request tasks and the print
 * adapter are inner classes, so they read and write these fields directly.
 */
public class PatientHistoryActivity extends AppCompatActivity implements View.OnTouchListener {

    /**
     * One multi-select spinner per form question. Each gets its option labels in onCreate and is
     * read back through getSelectedItem().toString(). On load, each receives an array of strings
     * from the server through setSelection. The print code splits a spinner's text at commas and
     * prints one piece per row.
     */
    private MultiSelectionSpinner  mySpinPastHis,mySpinFamilytHisFather,mySpinFamilytHisMother,mySpinStoolCharacter,
            mySpinStoolUrging,mySpinStoolOccurs,mySpinStoolOdour,mySpinStoolColor,mySpinUrineBurning,mySpinUrineOdour,
            mySpinUrineColor,addiction,milestone,appetite,hunger,disagree,thirst,bath,season,sleep,dream,sleeepingPosture,
            covering,sweat,sweatOdour,sweatStaining,burning,coldness,menstrual,leucorrhoea,leucorrhoeaitchingDuringDischarge,
            temperament,fear,memory,affection,prefers,fastidiousness,
            menstrualPainInAbd;
    /**
     * Free-text boxes. Their values are trimmed when read for save or print. The print code splits
     * them at newlines, so each typed line becomes its own printed row.
     */
    private EditText presentComp,familyHisOther,pastHisOtherDiseases,issue,birthWt,birthHist,hungryAtAbout,aversion,mentalAnxietyDueTo;
    private InputValidation inputValidation;
    /**
     * patient_id is sent to the server as the history key and stays 0 when the intent has no
     * extras. patient_phone is the key for the local provider row in offline mode, matched against
     * its mobile column. patient_name only feeds the action bar title and the printed heading.
     */
    private String patient_id = "0",patient_name,patient_phone = "";
    /**
     * A single progress dialog shared by the load and save requests. It is shown just before a
     * task starts and dismissed first thing in that task's onPostExecute. The user cannot cancel
     * it, by back press or outside touch, so the screen stays blocked until the task returns.
     */
    private ProgressDialog pd;
    /**
     * Source of the user id, token and offline flag, read on every load and every save.
     */
    private CurrentUser currentUser;
    /**
     * Adapter for the list inside the desire dialog, built over desireItems. Both the dialog's
     * done button and the print code ask it for the checked items.
     */
    private CustomListAdapterDialog clad;
    /**
     * desireItems is filled only from a server reply with code 200 or 201, and is the list handed
     * to clad in onCreate. selectedListData holds the latest checked items taken from clad.
     */
    private ArrayList<ItemClass> desireItems,selectedListData;
    /**
     * Opens the desire dialog. It also shows the chosen item names, each followed by a comma, for
     * example A,B, for two items.
     */
    private TextView desire_btn;
    /**
     * Encoded desire selection sent as the desire field: each checked item adds its id, an
     * underscore, its point and then ||. For example, item 3 with point 2 and item 7 with an empty
     * point give 3_2||7_||. It stays null until the done button, a code 200 reply with desire
     * items or any code 201 reply sets it.
     */
    private String selectedDesire;
    /**
     * Desire dialog, built once in onCreate and reused. The done button dismisses it, and
     * showDialog shows the same instance again.
     */
    private Dialog dialog;

    /** Print document variable **/
    private int totalpages = 0;
    /**
     * One string per printed page, lines separated by newlines, filled by setPrintPageData.
     * totalpages must equal its size: onLayout reports totalpages as the page count, and drawPage
     * indexes this list by page number.
     */
    private ArrayList<String> pageContent;

    /**
     * Builds the screen in an order that matters. The intent extras, progress dialog, validator
     * and current user must exist before getHistory runs, because it reads patient_phone and may
     * show pd or an error at once. The online result lands in onPostExecute, which runs on the
     * main thread only after this method returns, so the widget fields and desireItems assigned
     * further down are set by then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_history);
        // The toolbar becomes the support action bar, which carries the up arrow, the title and
        // the print and save menu entries.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Button button = (Button) findViewById(R.id.historySave);

        // Without extras, the title stays History and patient_id keeps its default of 0. With
        // extras, a key that is absent reads as null.
        Bundle bundle = getIntent().getExtras();
        String title = "History";
        if(bundle != null)
        {
            patient_id = bundle.getString("patient_id");
            patient_name = bundle.getString("patient_name");
            patient_phone = bundle.getString("patient_phone");
            title = "History of "+patient_name;
        }
        // The up arrow and title are set only when an action bar is present.
        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(title);
        }

        // pd, inputValidation and currentUser are all created before the getHistory call below,
        // which may use each of them immediately.
        inputValidation = new InputValidation(this);
        pd = new ProgressDialog(this);
        pd.setMessage("Processing...");
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        currentUser = new CurrentUser(this);
        String currentUserId = currentUser.getUser_id();
        String token = currentUser.getToken();

        // Loads the existing history before any widget field below is looked up. In offline mode
        // this runs synchronously, which is why the offline branch finds the present-complaint box
        // itself. Online, it only starts a background task.
        getHistory(currentUserId,token,patient_id);

        presentComp = (EditText) findViewById(R.id.presentComp);
        // Each free-text box sends its touches to onTouch. While a finger is down there, the box
        // keeps the gesture instead of the enclosing view.
        presentComp.setOnTouchListener(this);

        //****************************************** early life ***********************************************************//

        String pastHisArr [] = {"None","Jundice","Ch. Pox","Typhoid","T.B","Diabetes",
                "Appendicitis","G.B. Stone","Asthma","Epilepsy","Piles","Convulsion","Malaria"};
        // The option labels are the values that travel: the selected text is sent on save, and on
        // load setSelection receives strings from the server. Labels here and stored values
        // therefore have to agree for a saved choice to reappear.
        mySpinPastHis = (MultiSelectionSpinner) findViewById(R.id.pastHis);
        mySpinPastHis.setItems(pastHisArr);
        pastHisOtherDiseases = (EditText) findViewById(R.id.pastHisOtherDiseases);
        pastHisOtherDiseases.setOnTouchListener(this);

        String familyHisFatherArr [] = {"None","Rheumatism","Spondylosis","Asthma","T.B","Eczema","Diabetic"};
        mySpinFamilytHisFather = (MultiSelectionSpinner) findViewById(R.id.familyHisFather);
        mySpinFamilytHisFather.setItems(familyHisFatherArr);

        String familyHisMotherArr [] = {"None","Hypertension","Diabetic","Arthritis","Asthma","Eczema"};
        mySpinFamilytHisMother = (MultiSelectionSpinner) findViewById(R.id.familyHisMother);
        mySpinFamilytHisMother.setItems(familyHisMotherArr);

        familyHisOther = (EditText) findViewById(R.id.familyHisOther);
        familyHisOther.setOnTouchListener(this);

        String stoolUrgingArr [] = {"None","On Waking","In the Morning","After Breakfast","After Eating","At Night","Uncontrollable"};
        mySpinStoolUrging = (MultiSelectionSpinner) findViewById(R.id.stoolUrging);
        mySpinStoolUrging.setItems(stoolUrgingArr);

        String stoolCharacterArr [] = {"None","Soft","Semisolid","Hard","Loose","Profuse","Scanty","Mucoid","Undigested Food Particles"};
        mySpinStoolCharacter = (MultiSelectionSpinner) findViewById(R.id.stoolCharacter);
        mySpinStoolCharacter.setItems(stoolCharacterArr);

        String stoolOccursArr [] = {"None","Daily","1 to 2 Days Intervally"};
        mySpinStoolOccurs = (MultiSelectionSpinner) findViewById(R.id.stoolOccurs);
        mySpinStoolOccurs.setItems(stoolOccursArr);

        String stoolOdourArr [] = {"None","Soury","Offensive","Less"};
        mySpinStoolOdour = (MultiSelectionSpinner) findViewById(R.id.stoolOdour);
        mySpinStoolOdour.setItems(stoolOdourArr);

        String stoolColorArr [] = {"None","Greenish","Brownish","Whitish"};
        mySpinStoolColor = (MultiSelectionSpinner) findViewById(R.id.stoolColor);
        mySpinStoolColor.setItems(stoolColorArr);

        String urineBurningArr [] = {"None","Nil","Before","After","During Micturition"};
        mySpinUrineBurning = (MultiSelectionSpinner) findViewById(R.id.urineBurning);
        mySpinUrineBurning.setItems(urineBurningArr);

        String urineOdourArr[] = {"None","Pungent","Offensiv"};
        mySpinUrineOdour = (MultiSelectionSpinner) findViewById(R.id.urineOdour);
        mySpinUrineOdour.setItems(urineOdourArr);

        String urineColorArr[] = {"None","Yollowish","Starw Yollowish","Reddish","Bloody","Whitish"};
        mySpinUrineColor = (MultiSelectionSpinner) findViewById(R.id.urineColor);
        mySpinUrineColor.setItems(urineColorArr);

        String addictionString[] = {"None","smoking","tobacco chewing","wine","jarda pan","gurakhu","snutt"};
        addiction = (MultiSelectionSpinner) findViewById(R.id.addiction);
        addiction.setItems(addictionString);

        String milestoneString[] = {"None","delayed","early","regular"};
        milestone = (MultiSelectionSpinner) findViewById(R.id.milestone);
        milestone.setItems(milestoneString);

        String appetiteString[] = {"None","good","moderate","less"};
        appetite = (MultiSelectionSpinner) findViewById(R.id.appetite);
        appetite.setItems(appetiteString);

        String hungerString[] = {"None","tolerable","intolerable"};
        hunger = (MultiSelectionSpinner) findViewById(R.id.hunger);
        hunger.setItems(hungerString);

        // Created here but filled only by the online load's onPostExecute, which runs after this
        // method finishes. In offline mode it stays empty.
        desireItems=new ArrayList<>();

        String disagreeString[] = {"None","Egg","meat","fish","milk","oily food","fruits","soury","salty","sweets"
                ,"bread","causes gas formation","constipation","loose stool","soury taste in mouth","burning in throat & chest"};
        disagree = (MultiSelectionSpinner) findViewById(R.id.disagree);
        disagree.setItems(disagreeString);

        String thirstString[] = {"None","drinks water before","during","after eating"};
        thirst = (MultiSelectionSpinner) findViewById(R.id.thirst);
        thirst.setItems(thirstString);

        String bathString[] = {"None","prefers warm","lukewarm","cold bath","aversion to bath in winter"};
        bath = (MultiSelectionSpinner) findViewById(R.id.bath);
        bath.setItems(bathString);

        String seasonString[] = {"None","prefers winter","summer","solstice"};
        season = (MultiSelectionSpinner) findViewById(R.id.season);
        season.setItems(seasonString);

        String sleepString[] = {"None","sound","disturbed"};
        sleep = (MultiSelectionSpinner) findViewById(R.id.sleep);
        sleep.setItems(sleepString);

        String dreamString[] = {"None","of snake","ghost","thieves","dead relatives"};
        dream = (MultiSelectionSpinner) findViewById(R.id.dream);
        dream.setItems(dreamString);

        String sleeepingPostureString[] = {"None","on left","right","back","abdomen","knee elbow","keeping hand on head"};
        sleeepingPosture = (MultiSelectionSpinner) findViewById(R.id.sleeepingPosture);
        sleeepingPosture.setItems(sleeepingPostureString);

        String coveringString[] = {"None","prefers","doesn't prefer to cover up face","legs at night in winter during lying down"};
        covering = (MultiSelectionSpinner) findViewById(R.id.covering);
        covering.setItems(coveringString);

        String sweatString[] = {"None","profuse","moderate","scanty on face","neck","under nose","arm pit","whole body","back of head"};
        sweat = (MultiSelectionSpinner) findViewById(R.id.sweat);
        sweat.setItems(sweatString);

        String sweatOdourString[] = {"None","pungent","soury","offensive"};
        sweatOdour = (MultiSelectionSpinner) findViewById(R.id.sweatOdour);
        sweatOdour.setItems(sweatOdourString);

        String sweatStainingString[] = {"None","yellowish","salty","dirty","reddish"};
        sweatStaining = (MultiSelectionSpinner) findViewById(R.id.sweatStaining);
        sweatStaining.setItems(sweatStainingString);

        String burningString[] = {"None","on palms","soles","vertex","whole body"};
        burning = (MultiSelectionSpinner) findViewById(R.id.burning);
        burning.setItems(burningString);

        String coldnessString[] = {"None","on palms","soles in winter"};
        coldness = (MultiSelectionSpinner) findViewById(R.id.coldness);
        coldness.setItems(coldnessString);

        String menstrualString[] = {"None","Discharge scanty","moderate","profuse","protracted","not easily washable","delayed","early"};
        menstrual = (MultiSelectionSpinner) findViewById(R.id.menstrual);
        menstrual.setItems(menstrualString);

        String leucorrhoeaString[] = {"None","dense white","watery","profuse","scanty","nil before","after menses","throughout the month"};
        leucorrhoea = (MultiSelectionSpinner) findViewById(R.id.leucorrhoea);
        leucorrhoea.setItems(leucorrhoeaString);

        String leucorrhoeaitchingDuringDischargeString[] = {"None","yes","no"};
        leucorrhoeaitchingDuringDischarge = (MultiSelectionSpinner) findViewById(R.id.leucorrhoeaitchingDuringDischarge);
        leucorrhoeaitchingDuringDischarge.setItems(leucorrhoeaitchingDuringDischargeString);

        String menstrualPainInAbdString[] = {"None","before","during","on 1st day","on 1st & 2nd days","whole periode","by heat","by cold","by pressure"};
        menstrualPainInAbd = (MultiSelectionSpinner) findViewById(R.id.menstrualPainInAbd);
        menstrualPainInAbd.setItems(menstrualPainInAbdString);

        String temperamentString[] = {"None","angried easily with violence","by consolation"};
        temperament = (MultiSelectionSpinner) findViewById(R.id.temperament);
        temperament.setItems(temperamentString);

        String fearString[] = {"None","snake","dog","animals","insects","dark","murder","ghost","living alone"};
        fear = (MultiSelectionSpinner) findViewById(R.id.fear);
        fear.setItems(fearString);

        String memoryString[] = {"None","forgetful for names","things kept","daily work","studies","calculation"};
        memory = (MultiSelectionSpinner) findViewById(R.id.memory);
        memory.setItems(memoryString);

        String affectionString[] = {"None","sympathy for others intense","moderate","nil"};
        affection = (MultiSelectionSpinner) findViewById(R.id.affection);
        affection.setItems(affectionString);

        String prefersString[] = {"None","company","solitude"};
        prefers = (MultiSelectionSpinner) findViewById(R.id.prefers);
        prefers.setItems(prefersString);

        String fastidiousnessString[] = {"None","wants","doesn't want to keep things in order"};
        fastidiousness = (MultiSelectionSpinner) findViewById(R.id.fastidiousness);
        fastidiousness.setItems(fastidiousnessString);
        /******************************* early life sition ends*************************************************************/

        issue = (EditText) findViewById(R.id.issue);
        issue.setOnTouchListener(this);


        birthWt = (EditText) findViewById(R.id.birthWt);
        birthWt.setOnTouchListener(this);

        birthHist = (EditText) findViewById(R.id.birthHist);
        birthHist.setOnTouchListener(this);

        hungryAtAbout = (EditText) findViewById(R.id.hungryAtAbout);
        hungryAtAbout.setOnTouchListener(this);

        aversion = (EditText) findViewById(R.id.aversion);
        aversion.setOnTouchListener(this);

        mentalAnxietyDueTo = (EditText) findViewById(R.id.mentalAnxietyDueTo);
        mentalAnxietyDueTo.setOnTouchListener(this);

        // Opening the dialog does not reload items; it shows whatever desireItems held when the
        // load finished.
        desire_btn = (TextView) findViewById(R.id.desire_btn);
        desire_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });


        selectedListData = new ArrayList<>();
        // clad wraps the same desireItems list that the server reply later appends to.
        clad = new CustomListAdapterDialog(this,desireItems);

        try {
            // Inflated once, with no parent; the list view inside it gets clad as its adapter.
            View dialog_main = getLayoutInflater().inflate(R.layout.dialog_main,null);
            Button desire_check_done_btn = (Button) dialog_main.findViewById(R.id.desire_check_done_btn);


            ListView lv = (ListView) dialog_main.findViewById(R.id.custom_list);
            lv.setAdapter(clad);

            dialog = new Dialog(this);
            // A Dialog's window features must be requested before setContentView, otherwise the
            // call is rejected.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialog_main);


            // Rebuilds selectedDesire and the button label from scratch on every press. Trace:
            // checked items (id 3, point 2, name A) and (id 7, empty point, name B) give
            // selectedDesire 3_2||7_|| and label A,B,. With nothing checked, both become empty.
            desire_check_done_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the checks from clad, not from desireItems, so only rows the adapter
                    // reports as checked count.
                    selectedListData = clad.getSelectedListData();
                    selectedDesire = "";
                    if(selectedListData.size() > 0)
                    {
                        ItemClass item;
                        String item_id,point,ItemName,selectedItemName = "";
                        for(int i=0;i<selectedListData.size();i++)
                        {
                            item = selectedListData.get(i);
                            item_id = item.getItemId();
                            point = item.getPoint();
                            selectedDesire+=item_id+"_"+point+"||";
                            ItemName = item.getItemName();
                            selectedItemName+= ItemName+",";
                        }
                        desire_btn.setText(selectedItemName);
                    }
                    else
                        desire_btn.setText("");
                    // Dismissing keeps the dialog instance and its list for the next showDialog
                    // call, and leaves no window behind when the screen closes.
                    dialog.dismiss();
                }
            });
        }catch (Exception e){}
    }

    /**
     * Shows the dialog built in onCreate; it adds no new state.
     */
    private void showDialog()
    {
        dialog.show();
    }

    /**
     * Reads every widget into a local string and forwards them to saveHistory. Spinners are read
     * through getSelectedItem().toString() and text boxes are trimmed. The argument list is
     * positional: it must follow saveHistory's parameter order exactly, which in turn fills params
     * indexes 0 to 50 of SaveHistoryRequestHandler. Any exception is printed and nothing is sent.
     */
    private void setAndSaveHistoryData()
    {

        try {

            String presentCompText,pastHisText,pastHisOtherDiseasesText,addictionText,milestoneText,familytHisFatherText,familytHisMotherText,
                    familyHisOtherText,stoolCharacterText,stoolUrgingText,stoolOccursText,stoolOdourText,stoolColorText,urineBurningText,
                    urineOdourText,urineColorText,hungerText,disagreeText,thirstText,bathText,seasonText,
                    sleepText,dreamText,sleeepingPostureText,coveringText,sweatText,sweatOdourText,sweatStainingText,
                    burningText,coldnessText,menstrualText,leucorrhoeaText,leucorrhoeaitchingDuringDischargeText,
                    temperamentText,fearText,memoryText,
                    affectionText,prefersText,fastidiousnessText,menstrualPainInAbdText,appetiteText,issueText,birthWtText,birthHistText,
                    hungryAtAboutText,aversionText,mentalAnxietyDueToText;

            pastHisText  = mySpinPastHis.getSelectedItem().toString();
            familytHisFatherText = mySpinFamilytHisFather.getSelectedItem().toString();
            familytHisMotherText = mySpinFamilytHisMother.getSelectedItem().toString();
            stoolCharacterText = mySpinStoolCharacter.getSelectedItem().toString();
            stoolUrgingText = mySpinStoolUrging.getSelectedItem().toString();
            stoolOccursText = mySpinStoolOccurs.getSelectedItem().toString();
            stoolOdourText = mySpinStoolOdour.getSelectedItem().toString();
            stoolColorText = mySpinStoolColor.getSelectedItem().toString();
            urineBurningText = mySpinUrineBurning.getSelectedItem().toString();
            urineOdourText = mySpinUrineOdour.getSelectedItem().toString();
            urineColorText = mySpinUrineColor.getSelectedItem().toString();
            /** early life variable **/
            presentCompText = presentComp.getText().toString().trim();
            familyHisOtherText = familyHisOther.getText().toString().trim();
            pastHisOtherDiseasesText = pastHisOtherDiseases.getText().toString().trim();
            addictionText = addiction.getSelectedItem().toString();
            milestoneText = milestone.getSelectedItem().toString();
            hungerText = hunger.getSelectedItem().toString();
            disagreeText = disagree.getSelectedItem().toString();
            thirstText = thirst.getSelectedItem().toString();
            bathText = bath.getSelectedItem().toString();
            seasonText = season.getSelectedItem().toString();
            sleepText = sleep.getSelectedItem().toString();
            dreamText = dream.getSelectedItem().toString();
            sleeepingPostureText = sleeepingPosture.getSelectedItem().toString();
            coveringText = covering.getSelectedItem().toString();
            sweatText = sweat.getSelectedItem().toString();
            sweatOdourText = sweatOdour.getSelectedItem().toString();
            sweatStainingText = sweatStaining.getSelectedItem().toString();
            burningText = burning.getSelectedItem().toString();
            coldnessText = coldness.getSelectedItem().toString();
            menstrualText = menstrual.getSelectedItem().toString();
            leucorrhoeaText = leucorrhoea.getSelectedItem().toString();
            leucorrhoeaitchingDuringDischargeText = leucorrhoeaitchingDuringDischarge.getSelectedItem().toString();
            temperamentText = temperament.getSelectedItem().toString();
            fearText = fear.getSelectedItem().toString();
            memoryText = memory.getSelectedItem().toString();
            affectionText = affection.getSelectedItem().toString();
            prefersText = prefers.getSelectedItem().toString();
            fastidiousnessText = fastidiousness.getSelectedItem().toString();
            menstrualPainInAbdText = menstrualPainInAbd.getSelectedItem().toString();
            appetiteText = appetite.getSelectedItem().toString();
            /** early life sition ends**/

            issueText = issue.getText().toString().trim();
            birthWtText = birthWt.getText().toString().trim();
            birthHistText = birthHist.getText().toString().trim();
            hungryAtAboutText = hungryAtAbout.getText().toString().trim();
            aversionText = aversion.getText().toString().trim();
            mentalAnxietyDueToText = mentalAnxietyDueTo.getText().toString().trim();

            boolean error = false;


            if (!error) {
                // The user id and token are read again at save time rather than reused from
                // onCreate.
                String currentUserId = currentUser.getUser_id();
                String token = currentUser.getToken();

                // selectedDesire is passed as it stands. If neither the dialog nor a load has set
                // it, it is null, and the request later turns it into the text null through
                // String.valueOf.
                saveHistory(currentUserId, token, presentCompText, pastHisText, pastHisOtherDiseasesText
                        , familytHisFatherText, familytHisMotherText, familyHisOtherText, stoolCharacterText
                        ,stoolUrgingText,stoolOccursText,stoolOdourText,stoolColorText,urineBurningText
                        ,urineOdourText,urineColorText,addictionText,milestoneText,hungerText,
                        selectedDesire,disagreeText,thirstText,bathText,seasonText,
                        sleepText,dreamText,sleeepingPostureText,coveringText,sweatText,
                        sweatOdourText,sweatStainingText,burningText,coldnessText,menstrualText,
                        leucorrhoeaText,leucorrhoeaitchingDuringDischargeText,temperamentText,
                        fearText,memoryText,affectionText,prefersText,fastidiousnessText,menstrualPainInAbdText,
                        issueText,birthWtText,birthHistText,hungryAtAboutText,aversionText,mentalAnxietyDueToText,appetiteText,patient_id);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This public one-argument overload has the shape a layout onClick handler needs. It takes the
     * same path as the save menu item.
     */
    public void saveHistory(View view)
    {
        setAndSaveHistoryData();
    }

    /**
     * Chooses how the form is stored. An offline user updates only the present_complaint column of
     * the provider row whose mobile equals patient_phone; the other answers are not stored in that
     * mode. Online, it needs a connected network, then shows pd and starts
     * SaveHistoryRequestHandler with the values in the order the request body expects. With no
     * network it only shows an error, and pd stays hidden.
     */
    private void saveHistory(String currentUserId, String token,String presentCompText,String pastHisText, String pastHisOtherDiseasesText, String familytHisFatherText, String familytHisMotherText
        , String familyHisOtherText,String stoolCharacterText,String stoolUrgingText,String stoolOccursText,String stoolOdourText,String stoolColorText,
            String urineBurningText,String urineOdourText,String urineColorText,String addictionText,
            String milestoneText,String hungerText,String desireText,
            String disagreeText,String thirstText,String bathText,
            String seasonText,String sleepText,String dreamText,
            String sleeepingPostureText,String coveringText,String sweatText,String sweatOdourText,
            String sweatStainingText,String burningText,String coldnessText,String menstrualText,
            String leucorrhoeaText,String leucorrhoeaitchingDuringDischargeText,String temperamentText,
            String fearText,String memoryText,String affectionText,String prefersText,String fastidiousnessText,String menstrualPainInAbdText,
            String issueText,String birthWtText,String birthHistText,String hungryAtAboutText,String aversionText,String mentalAnxietyDueToText,String appetiteText,String patient_id) {
        if(currentUser.isOffline())
        {
            ContentValues values = new ContentValues();
            values.put("present_complaint",presentCompText);
            String selection = "mobile=?";
            // Rows are matched by phone number, not by patient_id; with no extras, patient_phone
            // is empty and matches rows whose mobile is empty.
            String selectionArgs[] = { patient_phone };
            getContentResolver().update(UsersProvider.CONTENT_URI,values,selection,selectionArgs);
        }
        else {
            if (isConnected()) {
                pd.show();
                SaveHistoryRequestHandler history = new SaveHistoryRequestHandler();
                // The 51 values become params[0] to params[50] in this order; params[19] is
                // desireText and params[50] is patient_id.
                history.execute(currentUserId, token, presentCompText, pastHisText, pastHisOtherDiseasesText
                        , familytHisFatherText, familytHisMotherText, familyHisOtherText
                        , stoolCharacterText,stoolUrgingText,stoolOccursText,stoolOdourText,stoolColorText,
                        urineBurningText,urineOdourText,urineColorText,addictionText,
                        milestoneText,hungerText,desireText,
                        disagreeText,thirstText,bathText,
                        seasonText,sleepText,dreamText,
                        sleeepingPostureText,coveringText,sweatText,sweatOdourText,
                        sweatStainingText,burningText,coldnessText,menstrualText,
                        leucorrhoeaText,leucorrhoeaitchingDuringDischargeText,temperamentText,
                        fearText,memoryText,affectionText,prefersText,fastidiousnessText,menstrualPainInAbdText,
                        issueText,birthWtText,birthHistText,hungryAtAboutText,aversionText,mentalAnxietyDueToText,appetiteText,patient_id);
            } else {
                inputValidation.showError("Connect to the internet", "");
            }
        }
    }
    /**
     * Posts the whole form in the background and returns the parsed reply for onPostExecute to
     * report. An empty array stands for every failure, because it is the starting value and is
     * replaced only when a 200 reply parses.
     */
    private class SaveHistoryRequestHandler extends AsyncTask<String, String, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... params) {
            HttpURLConnection conn = null;
            JSONArray response = new JSONArray();
            // The server address comes from the application object. The action and endpoint fields
            // in the body select the operation.
            String regUrl = ((DoctorBooking) getApplication()).getUrl();
            try {
                URL url = new URL(regUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Form-encode the values so '&' or '=' in free text cannot break the request body
                for (int i = 0; i < params.length; i++) {
                    // A null parameter becomes the text null before encoding. Every encoded value
                    // is plain ASCII, with spaces as + and other characters as percent escapes.
                    params[i] = URLEncoder.encode(String.valueOf(params[i]), "UTF-8");
                }
                // Each params index maps to one field name, so adding a field means appending a
                // value at the same position in setAndSaveHistoryData, saveHistory, the execute
                // call and here. The field names match the spelling the server reads back,
                // including sleeepingPosture.
                String urlParameters = "action=wp_rest&endpoint=saveHistory&userId=" + params[0] + "&token=" + params[1]
                + "&presentComp="+params[2]+"&pastHis="+params[3]+"&pastHisOtherDiseases="+params[4]
                + "&familytHisFather="+params[5]+"&familytHisMother="+params[6]+"&familyHisOther="+params[7]
                + "&stoolCharacter="+params[8]+"&stoolUrging="+params[9]+"&stoolOccurs="+params[10]+"&stoolOdour="+params[11]
                + "&stoolColor="+params[12]+"&urineBurning="+params[13]+"&urineOdour="+params[14]+"&urineColor="+params[15]
                + "&addiction="+params[16]+"&milestone="+params[17]+"&hunger="+params[18]+"&desire="+params[19]+"&disagree="+params[20]+"&thirst="+params[21]
                + "&bath="+params[22]+"&season="+params[23]+"&sleep="+params[24]+"&dream="+params[25]+"&sleeepingPosture="+params[26]
                + "&covering="+params[27]+"&sweat="+params[28]+"&sweatOdour="+params[29]+"&sweatStaining="+params[30]+"&burning="+params[31]
                + "&coldness="+params[32]+"&menstrual="+params[33]+"&leucorrhoea="+params[34]+"&leucorrhoeaitchingDuringDischarge="+params[35]
                + "&temperament="+params[36]+"&fear="+params[37]+"&memory="+params[38]+"&affection="+params[39]
                + "&prefers="+params[40]+"&fastidiousness="+params[41]+"&menstrualPainInAbd="+params[42]+"&issue="+params[43]+"&birthWt="+params[44]
                + "&birthHist="+params[45]+"&hungryAtAbout="+params[46]+"&aversion="+params[47]+"&mentalAnxietyDueTo="+params[48]
                + "&appetite="+params[49]+"&patient_id="+params[50];

                // Content-Length is the UTF-8 byte count. After URL encoding the body is ASCII, so
                // bytes and characters agree.
                byte[] postData = urlParameters.getBytes(Charset.forName("UTF-8"));
                int postDataLength = postData.length;

                // setDoOutput must be set before getOutputStream so the POST can carry a body.
                conn.setDoOutput(true);
                // Redirects are not followed, so a 3xx reply counts as a non-200 status and leaves
                // the empty result.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                conn.setUseCaches(false);
                // getOutputStream opens the connection. The bytes are written before
                // getResponseCode, which sends the request and waits for the status line.
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(postData);
                // Only a 200 status reads the body; any other status returns the empty array.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //Receive the response from the server
                    ClassReadStream classReadStream = new ClassReadStream();
                    String responseString = classReadStream.readStream(conn.getInputStream());

                    // A body that is not a JSON array throws here, and the catch below leaves the
                    // empty array as the result.
                    response = new JSONArray(responseString);

                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection is released on every path, including exceptions.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return response;
        }

        /**
         * Runs on the main thread. It dismisses pd first, so the dialog closes whatever the
         * outcome. Only the first object of the reply is read: code 200 shows its message as a
         * success, any other code shows it as an error. A missing code or message, or an empty
         * result, falls to the generic error text.
         */
        @Override
        protected void onPostExecute(JSONArray result) {
            pd.dismiss();
            Log.w("logTag", result.toString());
            if(result.length() > 0)
            {
                try {
                    JSONObject jo = result.getJSONObject(0);
                    Integer code = jo.getInt("code");
                    if (code == 200) {
                        String message = jo.getString("message");
                        inputValidation.showError("Successful!", message);
                    }
                    else {
                        String message = jo.getString("message");
                        inputValidation.showError("History Save Error!", message);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    inputValidation.showError("History Save Error!", "Something goes wrong. Please try again.");
                }
            } else {
                inputValidation.showError("History Save Error!", "Something goes wrong, Please try again.");
            }
        }
    }

    /**
     * Offline: queries the provider for the row whose mobile equals patient_phone and copies only
     * present_complaint into its box. This runs during onCreate, before presentComp is assigned,
     * so it looks the view up directly. Online: needs a connected network, then shows pd and starts
     * GetHistoryRequestHandler. Without a network it shows an error and leaves the form empty.
     */
    private void getHistory(String currentUserId,String token, String patient_id)
    {
        if(currentUser.isOffline())
        {
            try {
                // Requests every column, so getColumnIndex can find present_complaint.
                String projection[] = { " * " };
                String selection = "mobile = ?";
                String[] selectionArgs = { patient_phone };
                String sortOrder = "";
                Cursor cursor = getContentResolver().query(UsersProvider.CONTENT_URI,projection,
                        selection,selectionArgs,sortOrder);
                // A null cursor or zero rows leaves the box as it is.
                if(cursor != null && cursor.getCount() > 0)
                {
                    // When several rows share the number, only the first is used.
                    cursor.moveToFirst();
                    String cmp = cursor.getString(cursor.getColumnIndex("present_complaint"));
                    // A null column value leaves the box untouched.
                    if(cmp != null)
                    {
                        EditText pc = (EditText) findViewById(R.id.presentComp);
                        pc.setText(cmp);
                    }
                }
                if(cursor != null)
                    cursor.close();
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else {
            if (isConnected()) {
                pd.show();
                GetHistoryRequestHandler getUserhistory = new GetHistoryRequestHandler();
                getUserhistory.execute(currentUserId, token, patient_id);
            } else {
                inputValidation.showError("Connect to the internet", "");
            }
        }
    }
    /**
     * Posts the user id, token and patient id, and returns the reply's JSON array. It returns an
     * empty array when the status is not 200, the body does not parse or the connection throws.
     */
    private class GetHistoryRequestHandler extends AsyncTask<String, String, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... params) {
            HttpURLConnection conn = null;
            JSONArray response = new JSONArray();
            String regUrl = ((DoctorBooking) getApplication()).getUrl();
            try {
                URL url = new URL(regUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Form-encode the values so special characters cannot break the request body
                for (int i = 0; i < params.length; i++) {
                    // As in the save request, a null patient id would be sent as the text null.
                    params[i] = URLEncoder.encode(String.valueOf(params[i]), "UTF-8");
                }
                String urlParameters = "action=wp_rest&endpoint=getHistory&userId=" + params[0] + "&token=" + params[1] + "&patient_id=" + params[2];

                byte[] postData = urlParameters.getBytes(Charset.forName("UTF-8"));
                int postDataLength = postData.length;

                conn.setDoOutput(true);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                conn.setUseCaches(false);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(postData);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //Receive the response from the server
                    ClassReadStream classReadStream = new ClassReadStream();
                    String responseString = classReadStream.readStream(conn.getInputStream());

                    response = new JSONArray(responseString);

                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return response;
        }

        /**
         * Code 200 carries a full saved history. Each list key becomes a trimmed string array for
         * the matching spinner's setSelection, and each text key fills its box. Code 201 carries
         * only the desire catalogue. A key missing from a 200 reply throws JSONException, which
         * stops the fill at that key and leaves later widgets untouched. An empty result shows the
         * error dialog.
         */
        @Override
        protected void onPostExecute(JSONArray result) {
            pd.dismiss();
            Log.w("logTag", result.toString());
            if(result.length() > 0)
            {
                try {
                    JSONObject jo = result.getJSONObject(0);
                    Integer code = jo.getInt("code");
                    if (code == 200) {

                        // Every backslash is removed from each value, so a stored a\'b shows as
                        // a'b.
                        JSONArray pastHist = jo.getJSONArray("past_his");
                        String[] pastHistVal = new String[pastHist.length()];
                        for (int i = 0; i < pastHist.length(); i++) {
                            pastHistVal[i] = pastHist.getString(i).trim().replace("\\", "");
                        }
                        // An empty array skips setSelection, so the spinner keeps the selection
                        // set up in onCreate.
                        if (pastHistVal.length > 0) {
                            mySpinPastHis.setSelection(pastHistVal);
                        }

                        JSONArray family_his_father = jo.getJSONArray("family_his_father");
                        String[] family_his_fatherVal = new String[family_his_father.length()];
                        for (int i = 0; i < family_his_father.length(); i++) {
                            family_his_fatherVal[i] = family_his_father.getString(i).trim().replace("\\", "");
                        }
                        if (family_his_fatherVal.length > 0) {
                            mySpinFamilytHisFather.setSelection(family_his_fatherVal);
                        }
                        JSONArray family_his_mother = jo.getJSONArray("family_his_mother");
                        String[] family_his_motherVal = new String[family_his_mother.length()];
                        for (int i = 0; i < family_his_mother.length(); i++) {
                            family_his_motherVal[i] = family_his_mother.getString(i).trim().replace("\\", "");
                        }
                        if (family_his_motherVal.length > 0) {
                            mySpinFamilytHisMother.setSelection(family_his_motherVal);
                        }
                        JSONArray stool_character = jo.getJSONArray("stool_character");
                        String[] stool_characterVal = new String[stool_character.length()];
                        for (int i = 0; i < stool_character.length(); i++) {
                            stool_characterVal[i] = stool_character.getString(i).trim().replace("\\", "");
                        }
                        if (stool_characterVal.length > 0) {
                            mySpinStoolCharacter.setSelection(stool_characterVal);
                        }
                        JSONArray stool_urging = jo.getJSONArray("stool_urging");
                        String[] stool_urgingVal = new String[stool_urging.length()];
                        for (int i = 0; i < stool_urging.length(); i++) {
                            stool_urgingVal[i] = stool_urging.getString(i).trim().replace("\\", "");
                        }
                        if (stool_urgingVal.length > 0) {
                            mySpinStoolUrging.setSelection(stool_urgingVal);
                        }
                        JSONArray stool_occurs = jo.getJSONArray("stool_occurs");
                        String[] stool_occursVal = new String[stool_occurs.length()];
                        for (int i = 0; i < stool_occurs.length(); i++) {
                            stool_occursVal[i] = stool_occurs.getString(i).trim().replace("\\", "");
                        }
                        if (stool_occursVal.length > 0) {
                            mySpinStoolOccurs.setSelection(stool_occursVal);
                        }
                        JSONArray stool_odour = jo.getJSONArray("stool_odour");
                        String[] stool_odourVal = new String[stool_odour.length()];
                        for (int i = 0; i < stool_odour.length(); i++) {
                            stool_odourVal[i] = stool_odour.getString(i).trim().replace("\\", "");
                        }
                        if (stool_odourVal.length > 0) {
                            mySpinStoolOdour.setSelection(stool_odourVal);
                        }
                        JSONArray stool_color = jo.getJSONArray("stool_color");
                        String[] stool_colorVal = new String[stool_color.length()];
                        for (int i = 0; i < stool_color.length(); i++) {
                            stool_colorVal[i] = stool_color.getString(i).trim().replace("\\", "");
                        }
                        if (stool_colorVal.length > 0) {
                            mySpinStoolColor.setSelection(stool_colorVal);
                        }
                        JSONArray urine_burning = jo.getJSONArray("urine_burning");
                        String[] urine_burningVal = new String[urine_burning.length()];
                        for (int i = 0; i < urine_burning.length(); i++) {
                            urine_burningVal[i] = urine_burning.getString(i).trim().replace("\\", "");
                        }
                        if (urine_burningVal.length > 0) {
                            mySpinUrineBurning.setSelection(urine_burningVal);
                        }
                        JSONArray urine_odour = jo.getJSONArray("urine_odour");
                        String[] urine_odourVal = new String[urine_odour.length()];
                        for (int i = 0; i < urine_odour.length(); i++) {
                            urine_odourVal[i] = urine_odour.getString(i).trim().replace("\\", "");
                        }
                        if (urine_odourVal.length > 0) {
                            mySpinUrineOdour.setSelection(urine_odourVal);
                        }
                        JSONArray urine_color = jo.getJSONArray("urine_color");
                        String[] urine_colorVal = new String[urine_color.length()];
                        for (int i = 0; i < urine_color.length(); i++) {
                            urine_colorVal[i] = urine_color.getString(i).trim().replace("\\", "");
                        }
                        if (urine_colorVal.length > 0) {
                            mySpinUrineColor.setSelection(urine_colorVal);
                        }
                        //***************** text value set below here ***********************************//

                        String present_comp = jo.getString("present_comp").trim().replace("\\", "");
                        // Text keys are read with getString, so a JSON null arrives as the text
                        // null.
                        presentComp.setText(present_comp);

                        String past_his_other_diseases = jo.getString("past_his_other_diseases").trim().replace("\\", "");
                        pastHisOtherDiseases.setText(past_his_other_diseases);

                        String family_his_other = jo.getString("family_his_other").trim().replace("\\", "");
                        familyHisOther.setText(family_his_other);

                        JSONArray addictionArr = jo.getJSONArray("addiction");
                        String []addictionVal= new String[addictionArr.length()];
                        for(int i=0; i<addictionArr.length();i++)
                        {
                            addictionVal[i] = addictionArr.getString(i).trim().replace("\\","");
                        }
                        if(addictionVal.length > 0)
                        {
                            addiction.setSelection(addictionVal);
                        }

                        JSONArray milestoneArr = jo.getJSONArray("milestone");
                        String []milestoneVal = new String[milestoneArr.length()];
                        for(int i=0; i<milestoneArr.length();i++)
                        {
                            milestoneVal[i] = milestoneArr.getString(i).trim().replace("\\","");
                        }
                        if(milestoneVal.length > 0)
                        {
                            milestone.setSelection(milestoneVal);
                        }

                        JSONArray hungerArr = jo.getJSONArray("hunger");
                        String []hungerVal = new String[hungerArr.length()];
                        for(int i=0; i<hungerArr.length();i++)
                        {
                            hungerVal[i] = hungerArr.getString(i).trim().replace("\\","");
                        }
                        if(hungerVal.length > 0)
                        {
                            hunger.setSelection(hungerVal);
                        }

                        // Each entry becomes an ItemClass appended to desireItems, the list behind
                        // clad. An item counts as selected when item_selected is anything but the
                        // text null. Selected items rebuild selectedDesire and the button label:
                        // id 3, point 2, name A gives 3_2|| and A,. With an empty array,
                        // selectedDesire and the label keep their earlier values.
                        JSONArray desireArr = jo.getJSONArray("desire");
                        if(desireArr.length()  > 0)
                        {
                            String selectedItemName = "";
                            selectedDesire = "";
                            for(int i=0; i<desireArr.length(); i++)
                            {
                                JSONObject dis = (JSONObject) desireArr.get(i);
                                String item_id = dis.getString("item_id");
                                String item_name = dis.getString("item_name");
                                String point = dis.getString("item_point");
                                // matches with the pattern null is true only for exactly that
                                // text, which is how a JSON null point reads through getString; it
                                // is stored as an empty point.
                                if(point.matches("null"))
                                    point = "";
                                String item_selected = dis.getString("item_selected");
                                Boolean selected = false;
                                if (!item_selected.matches("null"))
                                {
                                    selected = true;
                                    selectedDesire+=item_id+"_"+point+"||";
                                    selectedItemName+= item_name+",";
                                }
                                // Items are appended without clearing the list first, in the order
                                // the server lists them.
                                desireItems.add(new ItemClass(item_id,item_name,point,selected));
                            }
                            desire_btn.setText(selectedItemName);
                        }

                        JSONArray disagreeArr = jo.getJSONArray("disagree");
                        String []disagreeVal = new String[disagreeArr.length()];
                        for(int i=0; i<disagreeArr.length();i++)
                        {
                            disagreeVal[i] = disagreeArr.getString(i).trim().replace("\\","");
                        }
                        if(disagreeVal.length > 0)
                        {
                            disagree.setSelection(disagreeVal);
                        }

                        JSONArray thirstArr = jo.getJSONArray("thirst");
                        String []thirstVal = new String[thirstArr.length()];
                        for(int i=0; i<thirstArr.length();i++)
                        {
                            thirstVal[i] = thirstArr.getString(i).trim().replace("\\","");
                        }
                        if(thirstVal.length > 0)
                        {
                            thirst.setSelection(thirstVal);
                        }

                        JSONArray bathArr = jo.getJSONArray("bath");
                        String []bathVal = new String[bathArr.length()];
                        for(int i=0; i<bathArr.length();i++)
                        {
                            bathVal[i] = bathArr.getString(i).trim().replace("\\","");
                        }
                        if(bathVal.length > 0)
                        {
                            bath.setSelection(bathVal);
                        }

                        JSONArray seasonArr = jo.getJSONArray("season");
                        String []seasonVal = new String[seasonArr.length()];
                        for(int i=0; i<seasonArr.length();i++)
                        {
                            seasonVal[i] = seasonArr.getString(i).trim().replace("\\","");
                        }
                        if(seasonVal.length > 0)
                        {
                            season.setSelection(seasonVal);
                        }

                        JSONArray sleepArr = jo.getJSONArray("sleep");
                        String []sleepVal = new String[sleepArr.length()];
                        for(int i=0; i<sleepArr.length();i++)
                        {
                            sleepVal[i] = sleepArr.getString(i).trim().replace("\\","");
                        }
                        if(sleepVal.length > 0)
                        {
                            sleep.setSelection(sleepVal);
                        }

                        JSONArray dreamArr = jo.getJSONArray("dream");
                        String []dreamVal = new String[dreamArr.length()];
                        for(int i=0; i<dreamArr.length();i++)
                        {
                            dreamVal[i] = dreamArr.getString(i).trim().replace("\\","");
                        }
                        if(dreamVal.length > 0)
                        {
                            dream.setSelection(dreamVal);
                        }

                        JSONArray sleeepingPostureArr = jo.getJSONArray("sleeepingPosture");
                        String []sleeepingPostureVal = new String[sleeepingPostureArr.length()];
                        for(int i=0; i<sleeepingPostureArr.length();i++)
                        {
                            sleeepingPostureVal[i] = sleeepingPostureArr.getString(i).trim().replace("\\","");
                        }
                        if(sleeepingPostureVal.length > 0)
                        {
                            sleeepingPosture.setSelection(sleeepingPostureVal);
                        }

                        JSONArray coveringArr = jo.getJSONArray("covering");
                        String []coveringVal = new String[coveringArr.length()];
                        for(int i=0; i<coveringArr.length();i++)
                        {
                            coveringVal[i] = coveringArr.getString(i).trim().replace("\\","");
                        }
                        if(coveringVal.length > 0)
                        {
                            covering.setSelection(coveringVal);
                        }

                        JSONArray sweatArr = jo.getJSONArray("sweat");
                        String []sweatVal = new String[sweatArr.length()];
                        for(int i=0; i<sweatArr.length();i++)
                        {
                            sweatVal[i] = sweatArr.getString(i).trim().replace("\\","");
                        }
                        if(sweatVal.length > 0)
                        {
                            sweat.setSelection(sweatVal);
                        }

                        JSONArray sweatOdourArr = jo.getJSONArray("sweatOdour");
                        String []sweatOdourVal = new String[sweatOdourArr.length()];
                        for(int i=0; i<sweatOdourArr.length();i++)
                        {
                            sweatOdourVal[i] = sweatOdourArr.getString(i).trim().replace("\\","");
                        }
                        if(sweatOdourVal.length > 0)
                        {
                            sweatOdour.setSelection(sweatOdourVal);
                        }

                        JSONArray sweatStainingArr = jo.getJSONArray("sweatStaining");
                        String []sweatStainingVal = new String[sweatStainingArr.length()];
                        for(int i=0; i<sweatStainingArr.length();i++)
                        {
                            sweatStainingVal[i] = sweatStainingArr.getString(i).trim().replace("\\","");
                        }
                        if(sweatStainingVal.length > 0)
                        {
                            sweatStaining.setSelection(sweatStainingVal);
                        }

                        JSONArray burningArr = jo.getJSONArray("burning");
                        String []burningVal = new String[burningArr.length()];
                        for(int i=0; i<burningArr.length();i++)
                        {
                            burningVal[i] = burningArr.getString(i).trim().replace("\\","");
                        }
                        if(burningVal.length > 0)
                        {
                            burning.setSelection(burningVal);
                        }

                        JSONArray coldnessArr = jo.getJSONArray("coldness");
                        String []coldnessVal = new String[coldnessArr.length()];
                        for(int i=0; i<coldnessArr.length();i++)
                        {
                            coldnessVal[i] = coldnessArr.getString(i).trim().replace("\\","");
                        }
                        if(coldnessVal.length > 0)
                        {
                            coldness.setSelection(coldnessVal);
                        }

                        JSONArray menstrualArr = jo.getJSONArray("menstrual");
                        String []menstrualVal = new String[menstrualArr.length()];
                        for(int i=0; i<menstrualArr.length();i++)
                        {
                            menstrualVal[i] = menstrualArr.getString(i).trim().replace("\\","");
                        }
                        if(menstrualVal.length > 0)
                        {
                            menstrual.setSelection(menstrualVal);
                        }

                        JSONArray leucorrhoeaArr = jo.getJSONArray("leucorrhoea");
                        String []leucorrhoeaVal = new String[leucorrhoeaArr.length()];
                        for(int i=0; i<leucorrhoeaArr.length();i++)
                        {
                            leucorrhoeaVal[i] = leucorrhoeaArr.getString(i).trim().replace("\\","");
                        }
                        if(leucorrhoeaVal.length > 0)
                        {
                            leucorrhoea.setSelection(leucorrhoeaVal);
                        }

                        JSONArray leucorrhoeaitchingDuringDischargeArr = jo.getJSONArray("leucorrhoeaitchingDuringDischarge");
                        String []leucorrhoeaitchingDuringDischargeVal = new String[leucorrhoeaitchingDuringDischargeArr.length()];
                        for(int i=0; i<leucorrhoeaitchingDuringDischargeArr.length();i++)
                        {
                            leucorrhoeaitchingDuringDischargeVal[i] = leucorrhoeaitchingDuringDischargeArr.getString(i).trim().replace("\\","");
                        }
                        if(leucorrhoeaitchingDuringDischargeVal.length > 0)
                        {
                            leucorrhoeaitchingDuringDischarge.setSelection(leucorrhoeaitchingDuringDischargeVal);
                        }

                        JSONArray temperamentArr = jo.getJSONArray("temperament");
                        String []temperamentVal = new String[temperamentArr.length()];
                        for(int i=0; i<temperamentArr.length();i++)
                        {
                            // Only trimmed here; backslashes in temperament values are kept.
                            temperamentVal[i] = temperamentArr.getString(i).trim();
                        }
                        if(temperamentVal.length > 0)
                        {
                            temperament.setSelection(temperamentVal);
                        }

                        JSONArray fearArr = jo.getJSONArray("fear");
                        String []fearVal = new String[fearArr.length()];
                        for(int i=0; i<fearArr.length();i++)
                        {
                            fearVal[i] = fearArr.getString(i).trim().replace("\\","");
                        }
                        if(fearVal.length > 0)
                        {
                            fear.setSelection(fearVal);
                        }

                        JSONArray memoryArr = jo.getJSONArray("memory");
                        String []memoryVal = new String[memoryArr.length()];
                        for(int i=0; i<memoryArr.length();i++)
                        {
                            memoryVal[i] = memoryArr.getString(i).trim().replace("\\","");
                        }
                        if(memoryVal.length > 0)
                        {
                            memory.setSelection(memoryVal);
                        }

                        JSONArray affectionArr = jo.getJSONArray("affection");
                        String []affectionVal = new String[affectionArr.length()];
                        for(int i=0; i<affectionArr.length();i++)
                        {
                            affectionVal[i] = affectionArr.getString(i).trim().replace("\\","");
                        }
                        if(affectionVal.length > 0)
                        {
                            affection.setSelection(affectionVal);
                        }

                        JSONArray prefersArr = jo.getJSONArray("prefers");
                        String []prefersVal = new String[prefersArr.length()];
                        for(int i=0; i<prefersArr.length();i++)
                        {
                            prefersVal[i] = prefersArr.getString(i).trim().replace("\\","");
                        }
                        if(prefersVal.length > 0)
                        {
                            prefers.setSelection(prefersVal);
                        }

                        JSONArray fastidiousnessArr = jo.getJSONArray("fastidiousness");
                        String []fastidiousnessVal = new String[fastidiousnessArr.length()];
                        for(int i=0; i<fastidiousnessArr.length();i++)
                        {
                            fastidiousnessVal[i] = fastidiousnessArr.getString(i).trim().replace("\\","");
                        }
                        if(fastidiousnessVal.length > 0)
                        {
                            fastidiousness.setSelection(fastidiousnessVal);
                        }

                        JSONArray appetiteArr = jo.getJSONArray("appetite");
                        String []appetiteVal = new String[appetiteArr.length()];
                        for(int i=0; i<appetiteArr.length();i++)
                        {
                            appetiteVal[i] = appetiteArr.getString(i).trim().replace("\\","");
                        }
                        if(appetiteVal.length > 0)
                        {
                            appetite.setSelection(appetiteVal);
                        }

                        JSONArray menstrualPainInAbdArr = jo.getJSONArray("menstrualPainInAbd");
                        String []menstrualPainInAbdVal = new String[menstrualPainInAbdArr.length()];
                        for(int i=0; i<menstrualPainInAbdArr.length();i++)
                        {
                            menstrualPainInAbdVal[i] = menstrualPainInAbdArr.getString(i).trim().replace("\\","");
                        }
                        if(menstrualPainInAbdVal.length > 0)
                        {
                            menstrualPainInAbd.setSelection(menstrualPainInAbdVal);
                        }

                        String issueText = jo.getString("issue").trim().replace("\\","");
                        issue.setText(issueText);

                        String birthWtText = jo.getString("birthWt").trim().replace("\\","");
                        birthWt.setText(birthWtText);

                        String birthHistText = jo.getString("birthHist").trim().replace("\\","");
                        birthHist.setText(birthHistText);

                        String hungryAtAboutText = jo.getString("hungryAtAbout").trim().replace("\\","");
                        hungryAtAbout.setText(hungryAtAboutText);

                        String aversionText = jo.getString("aversion").trim().replace("\\","");
                        aversion.setText(aversionText);

                        String mentalAnxietyDueToText = jo.getString("mentalAnxietyDueTo").trim().replace("\\","");
                        mentalAnxietyDueTo.setText(mentalAnxietyDueToText);

                    }
                    else if(code == 201 ) {
                        // No saved history: only the catalogue is loaded, with each item flagged
                        // from item_selected; the flagged items rebuild selectedDesire and the
                        // button label, as a saved history does.
                        JSONArray desireArr = jo.getJSONArray("desire");
                        Log.w("desire:",desireArr.toString());
                        String selectedItemName = "";
                        selectedDesire = "";
                        for(int i=0; i<desireArr.length(); i++)
                        {
                            JSONObject dis = (JSONObject) desireArr.get(i);
                            String item_id = dis.getString("item_id");
                            String item_name = dis.getString("item_name");
                            String point = dis.getString("item_point");
                            if(point.matches("null"))
                                point = "";
                            String item_selected = dis.getString("item_selected");
                            Boolean selected = false;
                            if (!item_selected.matches("null"))
                            {
                                selected = true;
                                selectedDesire+=item_id+"_"+point+"||";
                                selectedItemName+= item_name+",";
                            }
                            desireItems.add(new ItemClass(item_id,item_name,point,selected));
                        }
                        desire_btn.setText(selectedItemName);

                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            } else {
                // Reached when the request failed in any way, since an empty array is the only
                // failure value the task returns.
                inputValidation.showError("History Save Error!", "Something goes wrong, Please try again.");
            }
        }
    }

    /**
     * Returns true when getActiveNetworkInfo gives a network that is connected, not one that is
     * still connecting.
     */
    private boolean isConnected()
    {
        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The menu holds the print and save entries that onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.print_menu, menu);
        return true;
    }

    /**
     * Returns true for every item, including ones it does not match.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            // The up arrow closes the screen without saving.
            case android.R.id.home:
                finish();
                break;
            // Printing rebuilds totalpages and pageContent from the current widgets before the job
            // starts, because the adapter reads only those two fields. A failure in either step is
            // only logged.
            case R.id.menu_print:
                try {
                    setPrintPageData();
                    wq_printDocument();
                }catch (Exception e){e.printStackTrace();}
                break;
            // Same save path as the public saveHistory(View) handler.
            case R.id.menu_save:
                try {
                    setAndSaveHistoryData();
                }catch (Exception e){e.printStackTrace(); }
                break;

        }

        return true;
    }


    /**
     * For the free-text boxes, it asks the parent not to intercept touches while the finger is
     * down and lifts that request on ACTION_UP, so a drag scrolls the box instead of the outer
     * view. Masking with ACTION_MASK removes the pointer-index bits of multi-touch actions.
     * Returning false lets the view still handle the event itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (v.getId()){
            case R.id.presentComp:
            case R.id.pastHisOtherDiseases:
            case R.id.familyHisOther:
            case R.id.issue:
            case R.id.birthWt:
            case R.id.birthHist:
            case R.id.hungryAtAbout:
            case R.id.aversion:
            case R.id.mentalAnxietyDueTo:

                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                break;

            // The second call overrides the first, so other views also leave the parent barred
            // from intercepting.
            default :
                v.getParent().requestDisallowInterceptTouchEvent(false);
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;
        }

        return false;
    }

    /**
     * Starts a print job named after the app. The framework then calls the adapter's onLayout and
     * onWrite, which read totalpages and pageContent. The print classes need KITKAT or later.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void wq_printDocument(){
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);

        String jobName = getString(R.string.app_name) + " Document";

        // Passing null attributes lets the print framework offer its own defaults.
        printManager.print(jobName, new WqPrintDocumentAdapter(this),
                null);
    }

    /**
     * Turns the prepared pageContent into PDF pages. As a non-static inner class, it reads the
     * activity's totalpages, pageContent and patient_name directly. onLayout creates the PDF and
     * reports the page count; onWrite draws the requested pages and writes them to the descriptor
     * it receives.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)

    public class WqPrintDocumentAdapter extends PrintDocumentAdapter
    {
        Context context;
        /**
         * Page size in PostScript points, 72 per inch, set by onLayout from the chosen media size.
         */
        private int pageHeight;
        private int pageWidth;
        /**
         * Created by each onLayout, and closed and cleared at the end of each onWrite, so every
         * onWrite relies on an earlier onLayout.
         */
        private PdfDocument myPdfDocument;
        private WqPrintDocumentAdapter(PatientHistoryActivity context){
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback,
                             Bundle metadata) throws NullPointerException {

            // A new document for every layout pass, built from the new attributes.
            myPdfDocument = new PrintedPdfDocument(PatientHistoryActivity.this,newAttributes);

            // Without a media size, the previous dimensions stay, which are 0 on the first pass.
            if(newAttributes.getMediaSize() != null)
            {
                // Mils are thousandths of an inch, and a point is 1/72 inch: an 11690-mil side
                // gives 11690 * 72 / 1000 = 841 points.
                pageHeight = newAttributes.getMediaSize().getHeightMils() * 72 / 1000;
                pageWidth = newAttributes.getMediaSize().getWidthMils() * 72 / 1000;
            }

            // A cancelled layout is reported before any page count is built.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            int pages = 0;
            // totalpages comes from setPrintPageData; a value of zero or less fails the layout
            // with a message.
            if(totalpages > 0)
            {
                pages = totalpages;
            }
            if (pages > 0) {
                // print_output.pdf is the document name given to the framework, and
                // CONTENT_TYPE_DOCUMENT marks the output as document pages.
                PrintDocumentInfo.Builder builder = new PrintDocumentInfo
                        .Builder("print_output.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pages);

                PrintDocumentInfo info = builder.build();
                // true marks the layout as changed, so the framework asks for a new write.
                callback.onLayoutFinished(info, true);
            } else {
                callback.onLayoutFailed("Page count is zero.");
            }

        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onWrite(final PageRange[] pageRanges,
                            final ParcelFileDescriptor destination,
                            final CancellationSignal cancellationSignal,
                            final WriteResultCallback callback) {

            // Walks all prepared pages and draws only those inside the requested ranges. The
            // zero-based index serves as both the PDF page number and the pageContent index.
            // Example: ranges 0-0 and 2-3 with four pages draw pages 0, 2 and 3 and skip page 1.
            for (int i = 0; i < totalpages; i++) {
                if (pageInRange(pageRanges, i))
                {
                    PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth,
                            pageHeight, i).create();

                    PdfDocument.Page page =
                            myPdfDocument.startPage(newPage);

                    // Cancellation is checked after a page is started; the cancel is reported, then
                    // the document is closed and cleared.
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        myPdfDocument.close();
                        myPdfDocument = null;
                        return;
                    }
                    // Each started page must be finished before the next startPage, otherwise
                    // PdfDocument refuses to start another.
                    drawPage(page, i);
                    myPdfDocument.finishPage(page);
                }
            }

            // The finally closes the document whether writing succeeds or not. On IOException the
            // failure is reported and onWriteFinished is skipped.
            try {
                myPdfDocument.writeTo(new FileOutputStream(
                        destination.getFileDescriptor()));
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                myPdfDocument.close();
                myPdfDocument = null;
            }

            // Reports exactly the requested ranges as written.
            callback.onWriteFinished(pageRanges);

        }

        /**
         * Ranges are inclusive at both ends: page 5 matches 3-5 but not 6-8. An empty array
         * matches no page.
         */
        private boolean pageInRange(PageRange[] pageRanges, int page)
        {
            for (int i = 0; i<pageRanges.length; i++)
            {
                if ((page >= pageRanges[i].getStart()) &&
                        (page <= pageRanges[i].getEnd()))
                    return true;
            }
            return false;
        }

        /**
         * Draws the patient name as a size-30 title on baseline 72, then the page text at size 14
         * from baseline 107, 54 units from the left edge. Each line advances by descent minus
         * ascent, the full height of one text line, so rows do not overlap. Every line is drawn on
         * a single row whatever its width.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void drawPage(PdfDocument.Page page,
                              int pagenumber) {
            Canvas canvas = page.getCanvas();

            int titleBaseLine = 72;
            int leftMargin = 54;
            int contentBaseLine = titleBaseLine+35;

                    /** print page first line content**/

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(30);
            canvas.drawText(
                    "History of "+ patient_name, leftMargin,
                    titleBaseLine, paint);

            paint.setTextSize(14);
             /** print page content **/
            String page_content = pageContent.get(pagenumber);
            // split drops trailing empty pieces, but empty pieces in the middle still advance the
            // baseline and give blank rows.
            String[] content_line=page_content.split("\n");
            for(String line :content_line){

                canvas.drawText(line, leftMargin, contentBaseLine, paint);
                contentBaseLine += paint.descent() - paint.ascent();
            }
        }

    }

    /**
     * Builds the printable text from the current widgets. totalLine counts entries, and a page is
     * flushed into pageContent whenever the count passes linePerPage. The page count starts at one
     * and grows by one per flush. At the end, the last partial page is appended, or the count is
     * lowered by one when nothing is left. Must run before wq_printDocument.
     */
    private void setPrintPageData()
    {
        totalpages = 1;
        pageContent = new ArrayList<>();
        String content = "";
        try {
            // Worked case: totalLine starts at 1 and each entry adds one, so the flush fires when
            // it reaches 26, after 25 entries. After a flush the count is back to 1, and the next
            // page also holds 25 entries.
            int linePerPage = 25;
            int totalLine = 1;
            String presentCompText,pastHisText,pastHisOtherDiseasesText,addictionText,milestoneText,familytHisFatherText,familytHisMotherText,
                    familyHisOtherText,stoolCharacterText,stoolUrgingText,stoolOccursText,stoolOdourText,stoolColorText,urineBurningText,
                    urineOdourText,urineColorText,hungerText,disagreeText,thirstText,bathText,seasonText,
                    sleepText,dreamText,sleeepingPostureText,coveringText,sweatText,sweatOdourText,sweatStainingText,
                    burningText,coldnessText,menstrualText,leucorrhoeaText,leucorrhoeaitchingDuringDischargeText,
                    temperamentText,fearText,memoryText,
                    affectionText,prefersText,fastidiousnessText,menstrualPainInAbdText,appetiteText,issueText,birthWtText,birthHistText,
                    hungryAtAboutText,aversionText,mentalAnxietyDueToText;

            pastHisText  = mySpinPastHis.getSelectedItem().toString();
            familytHisFatherText = mySpinFamilytHisFather.getSelectedItem().toString();
            familytHisMotherText = mySpinFamilytHisMother.getSelectedItem().toString();
            stoolCharacterText = mySpinStoolCharacter.getSelectedItem().toString();
            stoolUrgingText = mySpinStoolUrging.getSelectedItem().toString();
            stoolOccursText = mySpinStoolOccurs.getSelectedItem().toString();
            stoolOdourText = mySpinStoolOdour.getSelectedItem().toString();
            stoolColorText = mySpinStoolColor.getSelectedItem().toString();
            urineBurningText = mySpinUrineBurning.getSelectedItem().toString();
            urineOdourText = mySpinUrineOdour.getSelectedItem().toString();
            urineColorText = mySpinUrineColor.getSelectedItem().toString();
            /** early life variable **/
            presentCompText = presentComp.getText().toString().trim();
            familyHisOtherText = familyHisOther.getText().toString().trim();
            pastHisOtherDiseasesText = pastHisOtherDiseases.getText().toString().trim();
            addictionText = addiction.getSelectedItem().toString();
            milestoneText = milestone.getSelectedItem().toString();
            appetiteText = appetite.getSelectedItem().toString();
            hungerText = hunger.getSelectedItem().toString();
            disagreeText = disagree.getSelectedItem().toString();
            thirstText = thirst.getSelectedItem().toString();
            bathText = bath.getSelectedItem().toString();
            seasonText = season.getSelectedItem().toString();
            sleepText = sleep.getSelectedItem().toString();
            dreamText = dream.getSelectedItem().toString();
            sleeepingPostureText = sleeepingPosture.getSelectedItem().toString();
            coveringText = covering.getSelectedItem().toString();
            sweatText = sweat.getSelectedItem().toString();
            sweatOdourText = sweatOdour.getSelectedItem().toString();
            sweatStainingText = sweatStaining.getSelectedItem().toString();
            burningText = burning.getSelectedItem().toString();
            coldnessText = coldness.getSelectedItem().toString();
            menstrualText = menstrual.getSelectedItem().toString();
            leucorrhoeaText = leucorrhoea.getSelectedItem().toString();
            leucorrhoeaitchingDuringDischargeText = leucorrhoeaitchingDuringDischarge.getSelectedItem().toString();
            temperamentText = temperament.getSelectedItem().toString();
            fearText = fear.getSelectedItem().toString();
            memoryText = memory.getSelectedItem().toString();
            affectionText = affection.getSelectedItem().toString();
            prefersText = prefers.getSelectedItem().toString();
            fastidiousnessText = fastidiousness.getSelectedItem().toString();
            menstrualPainInAbdText = menstrualPainInAbd.getSelectedItem().toString();
            /** early life sition ends**/

            issueText = issue.getText().toString().trim();
            birthWtText = birthWt.getText().toString().trim();
            birthHistText = birthHist.getText().toString().trim();
            hungryAtAboutText = hungryAtAbout.getText().toString().trim();
            aversionText = aversion.getText().toString().trim();
            mentalAnxietyDueToText = mentalAnxietyDueTo.getText().toString().trim();

            /** print page first line content**/
            content =  "Present Complaint: \n";
            // The header starts the first page and brings the count to 2. The same add-count-flush
            // step follows every header and item below.
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            // Free text is split at newlines, so each typed line prints on its own row. An empty
            // box still yields one empty row, because splitting an empty string returns one empty
            // element.
            for(String line : presentCompText.split("\n"))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + "\nPast His: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            // Spinner text is split at commas to print one chosen option per row: text reading
            // Asthma,Piles prints two rows.
            for(String line : pastHisText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + "\nOther Diseases: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : pastHisOtherDiseasesText.split("\n"))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + "\nFamily His Father: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            for(String line : familytHisFatherText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + "\nFamily His Mother: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            for(String line : familytHisMotherText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + "\nFamily His Other: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            for(String line : familyHisOtherText.split("\n"))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            // Stool is a group heading with no items of its own; the next five sections list its
            // parts.
            content = content + "\nStool: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            // Sub-headings under a group are indented by two spaces; their items are not.
            content = content + "  Urging: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            for(String line : stoolUrgingText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + "  Character: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            for(String line : stoolCharacterText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + "  Occurs: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            for(String line : stoolOccursText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }


            content = content + "  Odour: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            for(String line : stoolOdourText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + "  Colour: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            for(String line : stoolColorText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            // Urine is a group heading followed by its burning, odour and colour sections.
            content = content + " \n Urine: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            content = content + " \n Burning: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            for(String line : urineBurningText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Odour: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            for(String line : urineOdourText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Colour: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            for(String line : urineColorText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Addiction: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            for(String line : addictionText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            // Issue is a free-text box, so it splits at newlines like the present complaint.
            content = content + " \n Issue: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : issueText.split("\n"))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Milestone: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            for(String line : milestoneText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Birth wt.: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : birthWtText.split("\n"))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Birth Hist.: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : birthHistText.split("\n"))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            // The printed order follows this method, not the order of fields in the save request:
            // appetite appears here after birth history, though it is the last answer in the save
            // request.
            content = content + " \n Appetite: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : appetiteText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Hungry at about: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : hungryAtAboutText.split("\n"))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Hunger: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : hungerText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            // The desire header is counted even when no desire item is checked.
            content = content + " \n Desire: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            // Asks clad for its checked items at print time, independently of selectedDesire.
            selectedListData = clad.getSelectedListData();
            if(selectedListData.size() > 0)
            {
                ItemClass item;
                String item_id,point,ItemName;
                for(int i=0;i<selectedListData.size();i++)
                {
                    item = selectedListData.get(i);
                    item_id = item.getItemId();
                    point = item.getPoint();
                    ItemName = item.getItemName();
                    // Each item prints as its name followed by its point in parentheses, for
                    // example A ( 2 ) for name A with point 2.
                    content = content + ItemName + " ( "+ point + " ) " +"\n";
                    totalLine++;
                    if(totalLine > linePerPage)
                    {
                        totalLine=1;
                        totalpages++;
                        pageContent.add(content);
                        content = "";
                    }
                }
            }

            content = content + " \n Disagree: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : disagreeText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Aversion: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : aversionText.split("\n"))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Thirst: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : thirstText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Bath: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : bathText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Season: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : seasonText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Sleep: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : sleepText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Dream: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : dreamText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Sleeeping Posture: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : sleeepingPostureText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Covering: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : coveringText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Sweat: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : sweatText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            // This Odour label repeats the stool and urine labels; only its place after Sweat
            // marks it as sweat odour.
            content = content + " \n Odour: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : sweatOdourText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Staining: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : sweatStainingText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Burning: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : burningText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Coldness: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : coldnessText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Menstrual: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : menstrualText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Pain in abd: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : menstrualPainInAbdText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Leucorrhoea: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : leucorrhoeaText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Itching during discharge: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : leucorrhoeaitchingDuringDischargeText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            // The MIND header is surrounded by doubled newlines and is counted twice, once here
            // and once by the extra increment below.
            content = content + " \n\n MIND: \n\n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            // The second increment for the MIND header can trigger a flush of its own.
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }

            content = content + " \n Temperament: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : temperamentText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Fear: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : fearText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Memory: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : memoryText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            // Mental anxiety is free text and splits at newlines, unlike the spinner sections
            // around it.
            content = content + " \n Mental anxiety due to: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : mentalAnxietyDueToText.split("\n"))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Affection: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : affectionText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            content = content + " \n Prefers: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : prefersText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            // Last section; whatever text remains is handled by the final check below.
            content = content + " \n Fastidiousness: \n";
            totalLine++;
            if(totalLine > linePerPage)
            {
                totalLine=1;
                totalpages++;
                pageContent.add(content);
                content = "";
            }
            for(String line : fastidiousnessText.split(","))
            {
                content = content + line + "\n";
                totalLine++;
                if(totalLine > linePerPage)
                {
                    totalLine=1;
                    totalpages++;
                    pageContent.add(content);
                    content = "";
                }
            }

            // matches with an empty pattern is true only for an empty string. Any remaining text
            // becomes the final page, whose slot totalpages already counted from its start value
            // of 1.
            if(!content.matches("")){
                pageContent.add(content);
            } else {
                // the last page break already stored every line, so no further page follows
                totalpages--;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
