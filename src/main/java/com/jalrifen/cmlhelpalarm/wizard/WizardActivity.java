/*
 * Hosts the five wizard pages in a pager and moves through them with nextPage, finishing after the
 * last page. It also handles contact picking for the fourth page. An OpenContactsPicker event
 * records which slot asked and launches the system picker; the picked contact is then written to
 * that slot's preference keys, and a sticky UpdateContactView tells the fragment to refresh. The
 * slot tag is kept in currentTag across the picker round trip and saved in the instance state in
 * case the activity is recreated in the meantime.
 */
package com.jalrifen.cmlhelpalarm.wizard;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.jalrifen.cmlhelpalarm.R;
import com.jalrifen.cmlhelpalarm.bus.OpenContactsPicker;
import com.jalrifen.cmlhelpalarm.bus.UpdateContactView;
import com.jalrifen.cmlhelpalarm.custom_views.NonSwipeableViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WizardActivity extends FragmentActivity {
    private NonSwipeableViewPager mPager;
    /**
     * Holds the slot tag of the pending pick, and stays null until a picker is opened.
     */
    private String currentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is restored before the pager is set up, so a result delivered after recreation
        // still goes to the right slot.
        if (savedInstanceState != null) {
            currentTag = savedInstanceState.getString("currentTag");
        }
        setContentView(R.layout.activity_wizard);

        mPager = findViewById(R.id.pager);
        PagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentTag", currentTag);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // OpenContactsPicker events reach this activity only while it is between onStart and
        // onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The index 4 checked here must stay in step with getCount; raising the count without changing
     * this check would finish the wizard before the new pages are shown.
     */
    public void nextPage() {
        //4 is the index of the last of the five wizard fragments
        if (mPager.getCurrentItem() == 4) {
            finish();
        }
        else {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OpenContactsPicker msg) {
        String tag = msg.getTag();
        currentTag = tag;

        Uri uri = Uri.parse("content://contacts");
        Intent intent = new Intent(Intent.ACTION_PICK, uri);
        // Setting the phone content type makes the picker return a phone data row, whose URI the
        // result handler queries for the number and display name.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 200 matches the code used to launch the picker; a cancelled pick or any
        // other code leaves preferences untouched.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            if (data.getData() != null) {
                Uri uri = data.getData();
                String[] projection = {Phone.NUMBER, Phone.DISPLAY_NAME};

                ContentResolver cr = getContentResolver();
                Cursor cursor = cr.query(uri, projection, null, null, null);
                // Only the first row of the query result is read.
                cursor.moveToFirst();
                String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));

                SharedPreferences.Editor sharedPreferences = getSharedPreferences("SHARED_PREFERENCES", MODE_PRIVATE).edit();
                // With currentTag "2" the pick is stored in CONTACT_NAME2 and CONTACT_NUMBER2, the
                // same keys FourthWizardFragment.saveContact writes.
                sharedPreferences.putString("CONTACT_NAME" + currentTag, name);
                sharedPreferences.putString("CONTACT_NUMBER" + currentTag, number);
                sharedPreferences.commit();

                // The event is posted sticky so that the fourth page still receives it on its next
                // registration if it is not registered at this moment.
                EventBus.getDefault().postSticky(new UpdateContactView(currentTag));

                cursor.close();
            }
        }
    }

    /**
     * FragmentStatePagerAdapter creates pages through getItem as they are needed, and positions 0
     * to 4 map in order to the first through fifth fragments.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret;
            switch (position) {
                case 0:
                    ret = new FirstWizardFragment();
                    break;
                case 1:
                    ret = new SecondWizardFragment();
                    break;
                case 2:
                    ret = new ThirdWizardFragment();
                    break;
                case 3:
                    ret = new FourthWizardFragment();
                    break;
                case 4:
                    ret = new FifthWizardFragment();
                    break;
                default:
                    // Any position outside 0 to 4 falls back to the first page.
                    ret = new FirstWizardFragment();
                    break;
            }
            return ret;
        }

        @Override
        public int getCount() {
            return 5;
        }
    }
}
