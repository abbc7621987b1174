/*
 * Shows a form to create a child profile or edit a stored one: name, birth date, weight, and a
 * picture taken from a horizontal pager of preset avatars or from a camera or gallery photo. The
 * arguments set by newInstance choose the mode and the child id. onCreateView builds the views,
 * loads the child in edit mode and restyles the save button through validateKidForm as the user
 * types. Camera and gallery results come back through onActivityResult, which keeps a 256 by 256
 * bitmap in newPhotoBitmap and rebuilds the pager so that page 1 shows it. Saving runs
 * GetPhotoAndSaveChild, which copies the field text on the UI thread, writes the photo file and
 * the child row with computed dosages in the background, then either posts KidProfileSaveEvent or
 * moves on to ChooseDrugFragment.
 */
package pt.taltero.medikids.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import pt.mitebex.febreidor.FebreIDor;
import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.UtilImage;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.mvlib.views.FontButton;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.http.RequestManager;
import pt.taltero.medikids.interfaces.InsertValueDialogFragment;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.util.UtilAnalytics;
import pt.taltero.mvlib.activity.MVActivity;
import pt.taltero.mvlib.util.ImageUtil;

/**
 * Implements InsertValueDialogFragment only to warn about inserted values outside 0 to 99.
 */
public class AddKidFragment extends BaseFragment implements InsertValueDialogFragment {
    private static final String TAG = "AddKidFragment";

    /**
     * A new helper is made on each onCreateView and closed by the save task, or at once when the
     * child to edit is not found.
     */
    DatabaseHelper db;
    EditText et_birth;
    EditText et_name;
    EditText et_weight;
    /**
     * Picture for the profile: the edited child's stored photo, a camera or gallery result cropped
     * to 256 by 256, or a preset avatar rendered at save time. A null value means no new photo
     * file is written, and onPostExecute sets it back to null.
     */
    Bitmap newPhotoBitmap;
    File newPhotoTemp;
    /**
     * Filled only in edit mode and null while creating; the pager's page-1 check depends on that.
     */
    Child child;
    FontButton btnSave;
    TextView tvChangePhoto;
    String child_id_to_edit;
    /**
     * 1 selects edit mode, where child_id_to_edit names the row to load; any other value creates a
     * new child.
     */
    int edit_mode = 0;
    /**
     * Holds the picked birth date and seeds the date picker, so the dialog reopens at the last
     * chosen or loaded date.
     */
    Calendar myCalendar = Calendar.getInstance();
    ImagePagerAdapter avatarAdapter;
    ViewPager viewPager;
    /**
     * Set by the page-change listener. The save task stores it as the preset "av-" plus this
     * number, and 0 stores no preset.
     */
    int avatarPosition;

    /**
     * Nineteen preset avatars; the pager shows one more page than this array has entries.
     */
    private int[] avatars = {
            R.drawable.av0,
            R.drawable.av1,
            R.drawable.av2,
            R.drawable.av3,
            R.drawable.av4,
            R.drawable.av5,
            R.drawable.av6,
            R.drawable.av7,
            R.drawable.av8,
            R.drawable.av9,
            R.drawable.av10,
            R.drawable.av11,
            R.drawable.av12,
            R.drawable.av13,
            R.drawable.av14,
            R.drawable.av15,
            R.drawable.av16,
            R.drawable.av17,
            R.drawable.av18

    };

    /**
     * Passes mode and id through the fragment arguments so they survive when the framework
     * recreates the fragment through the empty constructor.
     */
    public static AddKidFragment newInstance(int edit_mode, String child_id) {
        AddKidFragment fragment = new AddKidFragment();

        Bundle args = new Bundle();
        args.putInt("edit_mode", edit_mode);
        args.putString("child_id", child_id);

        fragment.setArguments(args);
        return fragment;
    }

    public AddKidFragment() {

    }

    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months are zero-based, as Calendar.MONTH is, so the values are stored
            // unchanged before the text field is refreshed.
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        }

    };

    /**
     * Walks the view tree depth first; every view that is not an EditText hides the keyboard when
     * touched.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    parent_activity.hideSoftKeyboard();
                    // Returning false leaves the touch unconsumed, so buttons and the pager still
                    // receive it.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    private  void updateLabel() {
        // Setting the text fires the text watcher, which restyles the save button.
        et_birth.setText(MediKidConfig.dateToString(myCalendar.getTime()));
    }

    /**
     * This is used to scale a bitmap image to fit a certain size.
     */

    public Bitmap scaleBitmapMaintainingAspectRatio(Bitmap bitmap, int newWidth, int newHeight) {

        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();

        // Computing the scaling factors.
        float scaleX = (float) newWidth / sourceWidth;
        float scaleY = (float) newHeight / sourceHeight;

        // Taking the greater scale so the target is fully covered.
        //   The translation factors are also being calculated for x, y axis.
        float scale = Math.max(scaleX,scaleY);
        // Example: a 512 by 256 source into 256 by 256 gives scaleX 0.5 and scaleY 1. Scale 1
        // keeps the source at 512 by 256, and moveX of -128 shifts it left, so the middle square
        // is kept and the sides are cropped.
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        float moveX = (newWidth - scaledWidth) / 2;
        float moveY = (newHeight - scaledHeight) / 2;

        //   Create a new rectangle to use for drawing the scaled bitmap.
        RectF targetRect = new RectF(moveX, moveY, scaledWidth + moveX, scaledHeight + moveY);

        //   Creating the new bitmap to hold the scaled result.
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, bitmap.getConfig());

        //   Canvas to do the scaling.
        Canvas scaledCanvas = new Canvas(scaledBitmap);

        //   Draw the scaled canvas.
        scaledCanvas.drawBitmap(bitmap, null, targetRect, null);

        return scaledBitmap;
    }

    /**
     * This is used to save a bitmap to a newly created file.
     */
    private String saveBitmapTo(Bitmap bitmap, File file){

        // Deleting first lets a second save to the same name, as two saves within one second
        // produce in saveImage, replace the old file.
        if (file.exists()) {
            file.delete ();
        }

        try (FileOutputStream out = new FileOutputStream(file)) {

            // Every stored photo is cropped to 256 by 256 and written as JPEG at quality 90.
            Bitmap scaledBitmap = scaleBitmapMaintainingAspectRatio(bitmap, 256, 256);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();

            if(file.exists()) Log.e("TAG DOWNLOAD","File created");

            return file.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when creating, scaling or writing threw; the stack trace is printed and
        // callers get null instead of a path.
        return null;
    }

    /**
     * This is used to save a bitmap to a newly created file.
     */
    private String saveImage(Bitmap profielimage) {

        // Photos go to the app's private files directory under saved_kid_photos; mkdirs does
        // nothing when the folder already exists.
        String filesDirPath = parent_activity.getApplicationContext().getFilesDir().toString();

        File saveDir = new File(filesDirPath + "/" + "saved_kid_photos");

        saveDir.mkdirs(); //create folders where write files

        // Names use whole seconds, so saves within the same second share a file name.
        File file = new File(saveDir, "Photo-" + Long.valueOf(System.currentTimeMillis() / 1000).toString() + ".jpg");

        return saveBitmapTo(profielimage, file);
    }

    /**
     * Returns true only when every check passes, with no side effects. The text watcher, the
     * edit-mode load and the save click all call it. The name needs at least one character, and
     * the birth date must parse with the default locale's date format and must not fall after now.
     */
    private boolean validateKidForm() {
        //  validate name
        if (et_name.getText().toString().length() == 0) {
            return false;
        }
        //  validate date
        String date_of_birth = et_birth.getText().toString();
        if (date_of_birth.length() == 0) {
            return false;
        } else {
            try{
                // A date typed for today parses to midnight, which is not after now, so it passes;
                // text that does not parse fails.
                Date date = DateFormat.getDateInstance().parse(date_of_birth);
                Date now = new Date();
                if ( date.after(now) ) {
                    return false;
                }
            }catch (ParseException e) {
                return false;
            }
        }

        //  validate weight
        float weight;
        // An empty field counts as 0 and so fails, as does text that is no number. A comma is read
        // as the decimal point. Accepted weights are above 0 and at most 200.
        try {
            weight = Float.parseFloat(et_weight.getText().toString().equals("") ? "0.0" : et_weight.getText().toString().replace(",", "."));
        } catch (NumberFormatException e) {
            return false;
        }
        if (weight <= 0 ) {
            return false;
        }
        if (weight > 200 ) {
            return false;
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflateView = inflater.inflate(R.layout.add_kid_fragment, container, false);

        this.setHasOptionsMenu(true);

        // Needs the arguments set by newInstance; without them getArguments returns null and the
        // next line throws.
        Bundle args = getArguments();
        this.edit_mode = args.getInt("edit_mode");
        this.child_id_to_edit = args.getString("child_id");

        parent_activity = (MVActivity) getActivity();

        action_bar = parent_activity.getSupportActionBar();

        setActionBarColor(R.color.actionbar);

        // The title, the analytics screen and later the button text and the child load all follow
        // edit_mode.
        if (edit_mode == 1) {
            setActionBarTitle("Editar perfil");
            UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_PROFILE_EDIT);
        }else{
            setActionBarTitle("Criar perfil");
            UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_PROFILE_FORM_NEW);
        }

        db = new DatabaseHelper(getActivity().getApplicationContext());

        ViewInitializer viewInitializer = new ViewInitializer(inflateView);
        tvChangePhoto = (TextView) viewInitializer.get(R.id.tv_change_photo);
        et_name = (EditText) viewInitializer.get(R.id.et_name);
        et_birth = (EditText) viewInitializer.get(R.id.et_birth);
        et_weight = (EditText) viewInitializer.get(R.id.et_weight);

        avatarAdapter = new ImagePagerAdapter();
        viewPager = (ViewPager) viewInitializer.get(R.id.pager);
        viewPager.setAdapter(avatarAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The change-photo hint shows only while the pager rests at item 0 and hides on
                // every other item.
                if (position == 0) {
                    tvChangePhoto.setVisibility(View.VISIBLE);
                }else{
                    tvChangePhoto.setVisibility(View.INVISIBLE);
                }
                avatarPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Only views under mainView get the keyboard-hiding touch listener.
        setupUI(inflateView.findViewById(R.id.mainView));

        et_birth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at the date held in myCalendar: today for a new child, the stored birthday
                // after an edit load.
                new DatePickerDialog(getActivity(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        btnSave = (FontButton) viewInitializer.get(R.id.btn_save);

        if(edit_mode == 1) btnSave.setText(getResources().getString(R.string.save));

        final View.OnClickListener save_child = new View.OnClickListener() {
            public void onClick(View v) {
                // Validation runs again on click because the listener is attached even while the
                // form is invalid.
                if (validateKidForm()) {

                    Log.d(TAG, "onClick: " + viewPager.getCurrentItem() );
                    // When the pager rests past item 0, the preset at avatars[current item] is
                    // rendered to a bitmap, so the save task writes it as a photo file just like a
                    // real photo.
                    if (viewPager.getCurrentItem() >= 1) {
                        VectorDrawable vectorDrawable = (VectorDrawable) ResourcesCompat.getDrawable(getResources(), avatars[viewPager.getCurrentItem()], null);
                        newPhotoBitmap = UtilImage.getBitmapFromVectorDrawable(getActivity(), vectorDrawable);
                    }

                    // The task reads the fields in onPreExecute on the UI thread and writes the
                    // database in the background.
                    GetPhotoAndSaveChild kid_save_task = new GetPhotoAndSaveChild(getActivity());
                    kid_save_task.execute();
                } else {
                    Toast.makeText(parent_activity, getResources().getString(R.string.invalid_values), Toast.LENGTH_SHORT).show();
                }
            }
        };

        //  This sets the button's OnClickListener and style every time form data is entered
        TextWatcher edit_textwatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both branches attach the same save listener; only the background and text colour
                // show whether the form is valid.
                if (validateKidForm()) {
                    btnSave.setOnClickListener(save_child);
                    btnSave.setBackgroundResource(R.drawable.btn_main_dark);
                    btnSave.setTextColor(Color.WHITE);
                } else {
                    btnSave.setOnClickListener(save_child);
                    btnSave.setBackgroundResource(R.drawable.btn_outline_dark);
                    btnSave.setTextColor(Color.DKGRAY);
                }
            }
        };

        et_name.addTextChangedListener(edit_textwatcher);
        et_birth.addTextChangedListener(edit_textwatcher);
        et_weight.addTextChangedListener(edit_textwatcher);

        if (edit_mode == 1) {
            // An id with no stored row is reported as null, which ends the load below.
            child = db.getChild(child_id_to_edit);
            if(child == null) {
                db.closeDB();
                Log.e("debug", "invalid child id");
                // The fragment pops itself off the back stack and returns no view.
                getFragmentManager().popBackStack();
                return null;
            }
            if (!child.getPhotoPath().equals("")) {
                // Loading the stored photo means a save without changes still writes it again as a
                // new file and updates the stored name.
                newPhotoBitmap = child.getPhoto(parent_activity);
            }

            String imgUri = child.getAvatarPresetImage();
            if(!TextUtils.isEmpty(imgUri)) {
                // Preset names are "av-" plus a number, so dropping the first three characters
                // gives the page: "av-5" restores item 5.
                String itemNumber = child.getAvatarPresetImage().substring(3);
                int n = Integer.valueOf(itemNumber);
                viewPager.setCurrentItem(n);
            }

            et_name.setText(child.getName());
            myCalendar.setTime(child.getBirthday());
            et_birth.setText(MediKidConfig.dateToString(child.getBirthday()));
            // The weight is shown as a whole number: a stored 12.7 appears as 12.
            et_weight.setText("" + (int) child.getWeight());

            // The text setters above already ran the watcher; this restyles the button again with
            // light gray text.
            if (validateKidForm()) {
                btnSave.setOnClickListener(save_child);
                btnSave.setBackgroundResource(R.drawable.btn_main_dark);
                btnSave.setTextColor(getResources().getColor(R.color.gray_light));
            }

        }

        return inflateView;
    }

    /**
     * Feeds the avatar pager. It reads avatars, newPhotoBitmap and child from the fragment, so
     * showing a new photo needs a new adapter, as onActivityResult does.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One blank page 0 in front of the nineteen avatars gives 20 pages.
            return avatars.length + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the inflated page itself, so identity decides
            // the match.
            return view == ((RelativeLayout) object);
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes a third of the pager width, so about three pages are visible at
            // once.
            return (float) 0.33;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            View imgLayout = null;
            ImageView avatar = null;

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imgLayout = inflater.inflate(R.layout.list_avatar, null);

            // Page p shows avatars[p - 1], up to the last page (p == avatars.length). Page 0 stays
            // empty, so the first avatar can still be scrolled into the centre. Page 1 shows the
            // photo instead of avatars[0] when a photo exists and no preset avatar is stored.
            if (position > 0 && position <= avatars.length) {
                avatar = imgLayout.findViewById(R.id.iv_avatar);

                if (position == 1) {
                    if (newPhotoBitmap != null && (child == null || TextUtils.isEmpty(child.getAvatarPresetImage()))) {
                        avatar.setImageBitmap(newPhotoBitmap);

                    }else{
                        avatar.setImageResource(avatars[position - 1]);
                    }
                } else {
                    avatar.setImageResource(avatars[position - 1]);
                }
            }

            ((ViewPager) container).addView(imgLayout, 0);

            // The tapped page is compared with currentPos, the item just right of the current one.
            // Tapping any other page scrolls so that it takes that place.
            imgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: with current item 3, currentPos is 4. Tapping page 6 sets item 5,
                    // after which page 6 sits at currentPos.
                    int currentPos = viewPager.getCurrentItem() + 1;
                    Log.d(TAG, "onClick: Item: " + position + " / " + currentPos);
                    if (position == currentPos) {
                        // Tapping page 1 in that place opens the photo source dialog; tapping any
                        // other page there only logs a name.
                        if(position == 1) {
                            startSelectImageSource();
                        }else{
                            String avatarSelected;
                            if (position > 1) {
                                avatarSelected = "av-" + position;
                            }else{
                                avatarSelected = "-NO-PHOTO-";
                            }
                            Log.d(TAG, "onClick: " + avatarSelected);
                        }
                    }
                    if (position > currentPos) {
                        Log.d(TAG, "onClick: Next item => " + (position - 1));
                        viewPager.setCurrentItem(position - 1, true);
                    }
                    if (position < currentPos) {
                        Log.d(TAG, "onClick: Previous item => " + (position - 1));
                        viewPager.setCurrentItem(position - 1, true);
                    }
                }
            });

            return imgLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((RelativeLayout) object);
        }
    }

    /**
     * Request codes for the camera, the gallery and the storage permission; they are all distinct,
     * so results can be told apart.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private static int RESULT_TAKE_PHOTO = 2;
    private static final int REQUEST_STORAGE_ACCESS = 1000;

    /**
     * Option 0 starts the camera and option 1 the gallery; option 2 (cancel) only dismisses the
     * dialog.
     */
    private void startSelectImageSource() {

        final CharSequence[] options = {"Tirar foto", "Escolher da galeria", "Cancelar"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Selecione:");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {

                    // Without an output file the camera returns a small bitmap in the "data"
                    // extra, which onActivityResult reads.
                    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(takePhotoIntent, RESULT_TAKE_PHOTO);


                } else if (item == 1) {
                    // From Android 6.0 reading storage needs a runtime grant. The gallery opens
                    // now if it is granted, otherwise after onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if (ContextCompat.checkSelfPermission(FebreIDor.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,}, REQUEST_STORAGE_ACCESS);
                        }else{
                            startStorage();
                        }
                    }else{
                        startStorage();
                    }

                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_STORAGE_ACCESS) {

            // An empty result array, as for a cancelled request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startStorage();
            }else{
                Toast.makeText(FebreIDor.getAppContext(), "A aplicação não tem permissões", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startStorage(){
        // Picks from the external images collection; both SDK branches ask for local images only.
        Intent takePhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            takePhoto.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
        }else {
            takePhoto.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
        }
        startActivityForResult(takePhoto, RESULT_LOAD_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or empty results change nothing.
        if (resultCode == Activity.RESULT_OK && intent != null) {

            if(requestCode == RESULT_TAKE_PHOTO) {
                Bundle extras = intent.getExtras();
                // The camera bitmap may be null, which skips the crop below.
                newPhotoBitmap = (Bitmap) extras.get("data");
            }
            if(requestCode == RESULT_LOAD_IMAGE){
                Uri pickedImage = intent.getData();
                Log.i(TAG, "onActivityResult: " + pickedImage.toString());
                // Let's read picked image path using content resolver
                String[] filePath = { MediaStore.Images.Media.DATA };
                // The DATA column gives a file path to decode; a null path ends with an
                // unsupported-image message and keeps the previous photo.
                Cursor cursor = parent_activity.getContentResolver().query(pickedImage, filePath, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));

                if (imagePath == null) {
                    cursor.close();
                    Toast.makeText(parent_activity, getResources().getString(R.string.image_not_supported), Toast.LENGTH_SHORT).show();
                    return;
                }

                cursor.close();

                // Decoded with 256 by 256 as the target size, then cropped to exactly 256 by 256
                // below.
                newPhotoBitmap = ImageUtil.decodeFile(new File(imagePath), 256, 256);

            }
            if(newPhotoBitmap != null) {
                newPhotoBitmap = scaleBitmapMaintainingAspectRatio(newPhotoBitmap, 256, 256);
                Log.d(TAG, "onActivityResult: Data set changed");
                // A new adapter redraws every page, so page 1 can show the new photo. Clearing the
                // edited child's preset matters to the page-1 check in ImagePagerAdapter.
                avatarAdapter = new ImagePagerAdapter();
                viewPager.setAdapter(avatarAdapter);
                if (child != null) {
                    child.setAvatarPresetImage(null);
                }
            }



        }

    }

    @Override
    public void onValueInserted(int which, final float value) {

        // Evaluate if value is normal or not
        if (value < 0 || value > 99) {
            Toast.makeText(parent_activity, getResources().getString(R.string.invalid_values), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Saves on a background thread. The field text is copied first in onPreExecute because views
     * are read on the UI thread. The task reads edit_mode, child, avatarPosition, newPhotoBitmap
     * and db straight from the fragment.
     */
    private class GetPhotoAndSaveChild extends AsyncTask<String, Integer, Integer> {
        String name;
        String birth_date;
        String weightString;
        /**
         * Used only for the analytics events in onPostExecute; it stays 0 when the field is empty
         * or not a number.
         */
        float weight;
        Context context;

        public GetPhotoAndSaveChild(final Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            name = et_name.getText().toString();
            birth_date = et_birth.getText().toString();
            weightString = et_weight.getText().toString();
            if ( weightString != null ) {
                if ( weightString.length() > 0 ) {
                    try {
                        weight = Float.parseFloat(weightString.replace(",","."));
                    } catch ( Exception ex ) {
                        Log.e("GetPhotoAndSaveChild", ex.getLocalizedMessage());
                        ex.printStackTrace();
                    }
                }
            }
        }

        protected Integer doInBackground(String... params) {

            // An empty name means no new photo; in edit mode the stored path is then kept.
            String photoName = "";

            if (newPhotoBitmap != null) {
                String photoPath = saveImage(newPhotoBitmap);
                // A photo that could not be written (null path) leaves the child without a new photo.
                if (photoPath != null) {
                    File photoFile = new File(photoPath);
                    if (photoFile.exists()) {
                        photoName = photoFile.getName();
                    }
                }
            }

            float oldChildWeight = 0;
            // Read before the setters run, because in edit mode child_to_save is the same object
            // as child.
            if(edit_mode == 1) oldChildWeight = child.getWeight();

            Child child_to_save = edit_mode == 1 ? child : new Child();

            child_to_save.setName(name);
            try {
                child_to_save.setBirthday(DateFormat.getDateInstance().parse(birth_date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Parsed as validateKidForm reads it, a comma as the decimal point; an empty field stores 0.
            float newWeight = Float.parseFloat(weightString.equals("") ? "0.0" : weightString.replace(",", "."));
            child_to_save.setWeight(newWeight);
            child_to_save.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);

            // Computed after setWeight, so both dosages follow the new weight.
            float ibuprofeno_dosage  = child_to_save.calcIbuprofenoDosage();
            float paracetamol_dosage = child_to_save.calcParacetamolDosage();

            // Page 0 stores no preset; any other selected page stores "av-" plus its number, which
            // onCreateView reads back with substring(3).
            if (avatarPosition > 0) {
                child_to_save.setAvatarPresetImage("av-" + avatarPosition);

            }else{
                child_to_save.setAvatarPresetImage(null);
            }



            if (edit_mode == 1) {
                // Dosages and their manual flags are reset only when the weight changed, so manual
                // doses survive an edit that keeps the weight.
                if (newWeight != oldChildWeight) {
                    child_to_save.setIbuprofenoManualDosage(false);
                    child_to_save.setIbuprofenoDosage(ibuprofeno_dosage);
                    child_to_save.setParacetamolManualDosage(false);
                    child_to_save.setParacetamolDosage(paracetamol_dosage);
                }
                // A newly written photo file replaces the stored name; otherwise the old one
                // stays.
                if (photoName != "") {
                    child_to_save.setPhotoPath(photoName);
                }
                db.updateChild(child_to_save);
                UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_CHILD_EDIT, UtilAnalytics.STATS_ACTIONS_CATEGORY_CHILD, child_to_save.get_syncID());

            } else {
                // A new child always gets computed dosages, the active flag 1, a fresh UUID as
                // sync id and the photo name, which may be empty.
                child_to_save.setIbuprofenoManualDosage(false);
                child_to_save.setIbuprofenoDosage(ibuprofeno_dosage);
                child_to_save.setParacetamolManualDosage(false);
                child_to_save.setParacetamolDosage(paracetamol_dosage);
                child_to_save.setActive(1);
                child_to_save.setPhotoPath(photoName);
                child_to_save.set_syncID(MediKidConfig.generateUUID());
                db.createChild(child_to_save);
                // The last value is 1 when a photo file was written, else 0.
                UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_CHILD_CREATE, UtilAnalytics.STATS_ACTIONS_CATEGORY_CHILD, child_to_save.get_syncID(), photoName != "" ? 1 : 0);
                UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_CHILD_CREATE_WEIGHT, UtilAnalytics.STATS_ACTIONS_CATEGORY_CHILD, child_to_save.get_syncID(), child_to_save.getWeight());
                UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_CHILD_CREATE_AGE, UtilAnalytics.STATS_ACTIONS_CATEGORY_CHILD, child_to_save.get_syncID(), child_to_save.calculateAgeInMonths());

            }

            // Closed in both modes; the helper is not reopened until onCreateView runs again.
            db.closeDB();


            return 1;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(Integer result) {

            // Runs on the UI thread. The photo is cleared even when the fragment is gone, so a
            // later save cannot reuse it.
            newPhotoBitmap = null;

            // Skipped when the fragment was removed during the save, since the fragment manager
            // and activity calls below need it attached.
            if (isAdded()) {

                RequestManager requestManager = new RequestManager(parent_activity);
                // Runs a RequestManager task after the row is written.
                requestManager.execute();

                if (edit_mode == 1) {
                    EventBus.getDefault().post(new KidProfileSaveEvent());
                    UtilAnalytics.trackAction(parent_activity, "Child updated", "Child", "<NAME>", weight);
                } else {
                    ChooseDrugFragment choose_drug_fragment = new ChooseDrugFragment();
                    FragmentManager manager = getFragmentManager();
                    // Pops this form off the back stack first, so going back from
                    // ChooseDrugFragment skips it.
                    manager.popBackStack();
                    manager.beginTransaction().replace(R.id.content_frame, choose_drug_fragment).addToBackStack(MediKidConfig.CHOOSE_DRUG_FRAGMENT_TAG).commit();
                    UtilAnalytics.trackAction(parent_activity, "Child created", "Child", "<NAME>", weight);
                }
                // Asks the activity to rebuild its options menu after the save.
                parent_activity.supportInvalidateOptionsMenu();
            }

        }
    }

    /**
     * Blocks on a network read, so it must not run on the main thread, where Android rejects
     * network access. A bad URL or failed connection is logged and returns null, and data
     * BitmapFactory cannot decode also yields null.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (Exception e) {
            Log.e("debug-image", "getBitmapFromURL:" + e.toString());
            return null;
        }
    }

    /**
     * Empty marker posted on the default EventBus after an edit is saved; subscribers learn only
     * that a profile changed.
     */
    public static class KidProfileSaveEvent {}
}
