/*
 * Shows one section of the reader's settings, chosen by the launching intent, and writes the
 * choices to a Configuration. The activity reads the "type", "no_net" and "RTL" extras into its
 * fields and adds a SettingsFragment once; the fragment copies those fields back when it builds
 * its view, loads current values from a new Configuration into the controls, and previews size,
 * spacing and font on a sample text. Page numbers, volume keys, scroll speed and font face are
 * written as they change; the rest is written by saveSettings, which the back key and close button
 * call and which finishes the activity.
 */
package com.fennodor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennodor.neyestan.white.R;
import com.soldaria.MainActivity;

import net.nightwhistler.htmlspanner.FontFamily;
import net.nightwhistler.pageturner.Configuration;
import net.nightwhistler.pageturner.activity.ReadingFragment;
import net.nightwhistler.pageturner.view.AdapterPublicNotes;
import net.nightwhistler.pageturner.view.bookview.BookView;

public class KoboReadingSettings extends Activity {

    /**
     * Text direction from the "RTL" extra; it decides which font radios show and which font list
     * saveFontFace uses.
     */
    private  boolean rightToLeft;
    /**
     * A string resource id: it selects the one visible section and supplies the title text.
     */
    public int settingsType;

    /**
     * From the "no_net" extra; when true the public notes section shows a needs-internet message
     * instead of notes.
     */
    public boolean noNetwork = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kobo_reading_settings);
        // Slides the screen in from the bottom while the outgoing screen stays still.
        overridePendingTransition(R.anim.slide_bottom_to_top_incoming, R.anim.still);

        // The launching intent must carry extras or the next line throws; absent keys give 0 or
        // false.
        Bundle extras = getIntent().getExtras();
        settingsType = extras.getInt("type");
        noNetwork = extras.getBoolean("no_net");
        rightToLeft = extras.getBoolean("RTL");


        // A non-null state means recreation, where the fragment manager restores the existing
        // fragment; adding again would put a second one in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new SettingsFragment(settingsType, noNetwork, rightToLeft))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings menu item is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * super is not called, because saveSettings writes the configuration and finishes the activity
     * itself; the container must hold a SettingsFragment or the cast fails.
     */
    @Override
    public void onBackPressed() {
        ((SettingsFragment) getFragmentManager().findFragmentById(R.id.container)).saveSettings();
    }

    /**
     * Builds the controls of one settings section from the Configuration and writes them back; it
     * relies on its host being KoboReadingSettings and on ReadingFragment's static highlight
     * state.
     */
    public static class SettingsFragment extends Fragment {

        /**
         * Copied from the host activity in onCreateView; used to pick the visible section.
         */
        private int settingsType;


        private TextView noPublicNoteLabel;

        private RadioButton classicRadio;
        private RadioButton nightRadio;
        private RadioButton sepiaRadio;

        private RadioButton sansSerifRadio;
        private RadioButton serifRadio;

        private RadioButton slideRadio;
        private RadioButton curlRadio;
        private RadioButton noneRadio;

        private RadioButton iranRadio;
        private RadioButton nazaninRadio;
        private RadioButton iranSerifRadio;

        /**
         * Each bar's progress is an offset from the stored value: font size minus 12, scroll speed
         * minus 15, brightness and line spacing unshifted.
         */
        private SeekBar fontSizeSeekBar;
        private SeekBar autoScrollSeekBar;
        private SeekBar brightnessSeekBar;
        private SeekBar lineSpaceSeekBar;

        private CheckBox brightnessCheckBox;
        private CheckBox pageNumberCheckBox;
        private CheckBox volumeKeyCheckBox;

        private LinearLayout fontSizeLayout;
        private LinearLayout brightnessLayout;
        private LinearLayout advancedLayout;

        /**
         * Package-private unlike the other views; its visibility decides whether the public notes
         * part is filled in.
         */
        FrameLayout publicNotesLayout;

        private RadioButton publicNotesNeverRadio;
        private RadioButton publicNotesWifiRadio;
        private RadioButton publicNotesAllRadio;

        private ListView publicNotesList;

        /**
         * Mirrors the host's rightToLeft; it chooses the font radios, the stored font family and
         * the typeface lookup.
         */
        private  boolean rightToLeft;


        /**
         * Created anew in onCreateView; every read and write of the settings goes through it.
         */
        private Configuration configuration;

        /**
         * Preview text that follows the size, spacing and font controls as they move.
         */
        private TextView sampleTextView;

        /**
         * Copied from the host; a true value keeps the public notes list empty.
         */
        private boolean noNetwork = false;

        /**
         * The settings are read again from the activity's extras when the view is made, so a
         * fragment recreated through the empty constructor keeps them.
         */
        @SuppressLint("ValidFragment")
        public SettingsFragment(int st, boolean no_net, boolean rtl) {
            settingsType = st;
            rightToLeft = rtl;
            noNetwork = no_net;
        }

        /**
         * Used when the framework recreates the fragment; the fields are then filled from the
         * activity in onCreateView.
         */
        public SettingsFragment() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            // Not attached here; the fragment manager adds the returned view to the container.
            View rootView = inflater.inflate(
                    R.layout.fragment_kobo_reading_settings, container, false);
            // The host must be KoboReadingSettings; its fields override the constructor's, so both
            // construction paths end with the same values.
            KoboReadingSettings settings = (KoboReadingSettings) getActivity();
            settingsType = settings.settingsType;
            noNetwork = settings.noNetwork;
            rightToLeft = settings.rightToLeft;

            ((TextView) rootView.findViewById(R.id.lbl_settings_navigation)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.lbl_rateit)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.textView1)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.textView2)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.textView3)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.TextView02)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.TextView03)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.TextView04)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.TextView05)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.TextView06)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.lbl_settings_title)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.lbl_translator2)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.lbl_translator3)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.lbl_translator5)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.lbl_translator6)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.lbl_translator7)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.subtitle)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.lbl_show_public_notes)).setTypeface(MainActivity.typeface);
            ((TextView) rootView.findViewById(R.id.lbl_no_public_note)).setTypeface(MainActivity.typeface);
            ((CheckBox) rootView.findViewById(R.id.checkbox_volume_key_nav_enabled)).setTypeface(MainActivity.typeface);
            ((CheckBox) rootView.findViewById(R.id.checkbox_allow_brightness)).setTypeface(MainActivity.typeface);
            ((CheckBox) rootView.findViewById(R.id.checkbox_show_comments)).setTypeface(MainActivity.typeface);
            ((CheckBox) rootView.findViewById(R.id.checkbox_show_page_number)).setTypeface(MainActivity.typeface);
            ((RadioButton) rootView.findViewById(R.id.radio_public_notes_on_wifi)).setTypeface(MainActivity.typeface);
            ((RadioButton) rootView.findViewById(R.id.radio_public_notes_never)).setTypeface(MainActivity.typeface);
            ((RadioButton) rootView.findViewById(R.id.radio_classic)).setTypeface(MainActivity.typeface);
            ((RadioButton) rootView.findViewById(R.id.radio_droid_sansserif)).setTypeface(MainActivity.typeface);
            ((RadioButton) rootView.findViewById(R.id.radio_droid_serif)).setTypeface(MainActivity.typeface);
            ((RadioButton) rootView.findViewById(R.id.radio_iran)).setTypeface(MainActivity.typeface);
            ((RadioButton) rootView.findViewById(R.id.radio_iranserif)).setTypeface(MainActivity.typeface);
            ((RadioButton) rootView.findViewById(R.id.radio_nazanin)).setTypeface(MainActivity.typeface);
            ((RadioButton) rootView.findViewById(R.id.radio_night)).setTypeface(MainActivity.typeface);
            ((RadioButton) rootView.findViewById(R.id.radio_pageanim_curl)).setTypeface(MainActivity.typeface);
            ((RadioButton) rootView.findViewById(R.id.radio_pageanim_none)).setTypeface(MainActivity.typeface);
            ((RadioButton) rootView.findViewById(R.id.radio_pageanim_slide)).setTypeface(MainActivity.typeface);
            ((RadioButton) rootView.findViewById(R.id.radio_public_notes_on_all_networks)).setTypeface(MainActivity.typeface);
            ((RadioButton) rootView.findViewById(R.id.radio_sepia)).setTypeface(MainActivity.typeface);

            // With focus in touch mode the root view receives the back key; without it, the
            // activity's onBackPressed saves.
            rootView.setFocusableInTouchMode(true);
            // Every back key event reaching this view calls saveSettings and is consumed; other
            // keys return false and get normal handling.
            rootView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    boolean result = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        saveSettings();
                        result = true;
                    }
                    return result;
                }
            });

            ((TextView) rootView.findViewById(R.id.lbl_settings_title)).setText(getResources().getString(((KoboReadingSettings) getActivity()).settingsType));

            // Loaded after the title is set from settingsType; each control below starts from this
            // object's stored value.
            configuration = new Configuration(getActivity());

            fontSizeLayout = (LinearLayout) rootView.findViewById(R.id.lay_font_size);
            brightnessLayout = (LinearLayout) rootView.findViewById(R.id.lay_brightness);
            advancedLayout = (LinearLayout) rootView.findViewById(R.id.lay_advanced);
            publicNotesLayout = (FrameLayout) rootView.findViewById(R.id.lay_public_notes);
            noPublicNoteLabel = (TextView) rootView.findViewById(R.id.lbl_no_public_note);
            // Hidden unless the public notes section later finds no network or no notes.
            noPublicNoteLabel.setVisibility(View.GONE);

            // When settingsType matches one of these four ids exactly one section shows; any other
            // value hides all four.
            fontSizeLayout.setVisibility(settingsType == R.string.settings_type_font ? View.VISIBLE : View.GONE);
            brightnessLayout.setVisibility(settingsType == R.string.settings_type_brightness ? View.VISIBLE : View.GONE);
            advancedLayout.setVisibility(settingsType == R.string.settings_type_advanced ? View.VISIBLE : View.GONE);
            publicNotesLayout.setVisibility(settingsType == R.string.settings_type_public_notes ? View.VISIBLE : View.GONE);

            fontSizeSeekBar = (SeekBar) rootView.findViewById(R.id.settings_progress_fontsize);
            sampleTextView = ((TextView) rootView.findViewById(R.id.sample_text_size));

            // Progress 0 stands for text size 12, so a stored size of 18 puts the bar at 6.
            fontSizeSeekBar.setProgress(configuration.getTextSize() - 12);
            // The preview starts at the stored size in scaled pixels, the unit setTextSize uses by
            // default.
            sampleTextView.setTextSize(configuration.getTextSize());

            // These callbacks only change the preview; the size is stored by saveSettings as
            // progress plus 12.
            fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sampleTextView.setTextSize(seekBar.getProgress() + 12);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    sampleTextView.setTextSize(seekBar.getProgress() + 12);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    sampleTextView.setTextSize(progress + 12);
                }
            });

            lineSpaceSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_line_space);
            // Progress equals the line spacing with no offset, from 0 to 72, applied as extra
            // spacing with multiplier 1.
            lineSpaceSeekBar.setMax(72);
            lineSpaceSeekBar.setProgress(configuration.getLineSpacing() + 0);
            sampleTextView.setLineSpacing(configuration.getLineSpacing(), 1);

            // Preview only; saveSettings stores the bar's progress as the line spacing.
            lineSpaceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sampleTextView.setLineSpacing(lineSpaceSeekBar.getProgress() + 0, 1);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    sampleTextView.setLineSpacing(lineSpaceSeekBar.getProgress() + 0, 1);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    sampleTextView.setLineSpacing(lineSpaceSeekBar.getProgress() + 0, 1);
                }
            });

            // The stored family for the current direction picks which font radio starts checked.
            FontFamily configuredFontFamily = configuration.getDefaultFontFamily(rightToLeft);

            iranSerifRadio = (RadioButton) rootView.findViewById(R.id.radio_iranserif);
            iranRadio = (RadioButton) rootView.findViewById(R.id.radio_iran);
            nazaninRadio = (RadioButton) rootView.findViewById(R.id.radio_nazanin);

            sansSerifRadio = (RadioButton) rootView.findViewById(R.id.radio_droid_sansserif);
            serifRadio = (RadioButton) rootView.findViewById(R.id.radio_droid_serif);

            // Right-to-left shows only the three Persian fonts and left-to-right only the two
            // Latin ones; a stored name matching none leaves every visible radio unchecked.
            if (rightToLeft) {
                sansSerifRadio.setVisibility(View.GONE);
                serifRadio.setVisibility(View.GONE);

                if (configuredFontFamily.getName().equals("irserif"))
                    iranSerifRadio.setChecked(true);
                else if (configuredFontFamily.getName().equals("nazanin"))
                    nazaninRadio.setChecked(true);
                else if (configuredFontFamily.getName().equals("iran"))
                    iranRadio.setChecked(true);
            } else {
                iranSerifRadio.setVisibility(View.GONE);
                iranRadio.setVisibility(View.GONE);
                nazaninRadio.setVisibility(View.GONE);

                if (configuredFontFamily.getName().equals("sansserif"))
                    sansSerifRadio.setChecked(true);
                else if (configuredFontFamily.getName().equals("serif"))
                    serifRadio.setChecked(true);
            }
            // Because refreshFont saves the font face, opening the screen writes it at once; with
            // no radio checked, saveFontFace stores index 0, "irserif" or "sansserif".
            refreshFont();

            // Shared by the five font radios; each change saves the font and updates the preview
            // right away.
            CompoundButton.OnCheckedChangeListener fontChangeListener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    refreshFont();
                }
            };

            iranSerifRadio.setOnCheckedChangeListener(fontChangeListener);
            iranRadio.setOnCheckedChangeListener(fontChangeListener);
            nazaninRadio.setOnCheckedChangeListener(fontChangeListener);

            sansSerifRadio.setOnCheckedChangeListener(fontChangeListener);
            serifRadio.setOnCheckedChangeListener(fontChangeListener);

            classicRadio = (RadioButton) rootView.findViewById(R.id.radio_classic);
            nightRadio = (RadioButton) rootView.findViewById(R.id.radio_night);
            sepiaRadio = (RadioButton) rootView.findViewById(R.id.radio_sepia);

            brightnessCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_allow_brightness);
            // Each stored profile checks its radio; an unknown one leaves all three unchecked,
            // which saveSettings reads as NIGHT.
            if (configuration.getColourProfile() == Configuration.ColourProfile.DAY) {
                classicRadio.setChecked(true);
            }
            if (configuration.getColourProfile() == Configuration.ColourProfile.SEPIA) {
                sepiaRadio.setChecked(true);
            }
            if (configuration.getColourProfile() == Configuration.ColourProfile.NIGHT) {
                nightRadio.setChecked(true);
            }
            // Set before the listener is attached, so that listener, which uses brightnessSeekBar
            // assigned below, cannot run while the field is still null.
            brightnessCheckBox.setChecked(!configuration.isBrightnessAuto());
            brightnessCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Checked means manual brightness, so the bar is enabled only while the box is
                    // checked, and saveSettings stores the negation as auto control.
                    brightnessSeekBar.setEnabled(brightnessCheckBox.isChecked());
                }
            });

            brightnessSeekBar = (SeekBar) rootView.findViewById(R.id.settings_progress_brightness);
            // Brightness is shown without offset and stored only by saveSettings.
            brightnessSeekBar.setProgress(configuration.getBrightNess());
            brightnessSeekBar.setEnabled(brightnessCheckBox.isChecked());

            // Close saves and finishes just as the back key does.
            ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveSettings();
                }
            });

            pageNumberCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_show_page_number);

            pageNumberCheckBox.setChecked(configuration.isShowPageNumbers());

            // Written at once, not deferred to saveSettings.
            pageNumberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    configuration.setShowPageNumbers(pageNumberCheckBox.isChecked());
                }
            });

            volumeKeyCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_volume_key_nav_enabled);
            volumeKeyCheckBox.setChecked(configuration.isVolumeKeyNavEnabled());
            // Also written at once from the new checked state.
            volumeKeyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    configuration.setVolumeKeyNavEnabled(isChecked);
                }
            });



            autoScrollSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_auto_scroll_in_seconds);
            // Progress 0 stands for speed 15, so a stored 40 puts the bar at 25; every move writes
            // progress plus 15, and saveSettings writes it again.
            autoScrollSeekBar.setProgress(configuration.getScrollSpeed() - 15);
            autoScrollSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    configuration.putScrollSpeed(seekBar.getProgress() + 15);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    configuration.putScrollSpeed(seekBar.getProgress() + 15);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    configuration.putScrollSpeed(seekBar.getProgress() + 15);
                }
            });

            curlRadio = (RadioButton) rootView.findViewById(R.id.radio_pageanim_curl);
            noneRadio = (RadioButton) rootView.findViewById(R.id.radio_pageanim_none);
            slideRadio = (RadioButton) rootView.findViewById(R.id.radio_pageanim_slide);

            // Checks the radio of the horizontal style; the vertical style has no control here.
            if (configuration.getHorizontalAnim() == Configuration.AnimationStyle.NONE) {
                noneRadio.setChecked(true);
            }
            if (configuration.getHorizontalAnim() == Configuration.AnimationStyle.SLIDE) {
                slideRadio.setChecked(true);
            }
            if (configuration.getHorizontalAnim() == Configuration.AnimationStyle.CURL) {
                curlRadio.setChecked(true);
            }

            publicNotesNeverRadio = (RadioButton) rootView.findViewById(R.id.radio_public_notes_never);
            publicNotesWifiRadio = (RadioButton) rootView.findViewById(R.id.radio_public_notes_on_wifi);
            publicNotesAllRadio = (RadioButton) rootView.findViewById(R.id.radio_public_notes_on_all_networks);

            // Stored codes: 0 never, 1 on Wi-Fi, 2 on all networks, matching saveSettings.
            if (configuration.getPublicNotesDownload() == 0)
                publicNotesNeverRadio.setChecked(true);
            if (configuration.getPublicNotesDownload() == 1)
                publicNotesWifiRadio.setChecked(true);
            if (configuration.getPublicNotesDownload() == 2)
                publicNotesAllRadio.setChecked(true);


            // Only the visible public notes section is filled in: no network shows a
            // needs-internet message, an empty highlight list shows the label and swaps its text
            // for the samples message when the selected book's isPaid is true, and otherwise the
            // list gets an adapter over ReadingFragment.publicHighlights.
            if (publicNotesLayout.getVisibility() == View.VISIBLE) {
                if (noNetwork) {
                    noPublicNoteLabel.setText(R.string.internet_needed_for_public_notes);
                    noPublicNoteLabel.setVisibility(View.VISIBLE);
                } else if (ReadingFragment.publicHighlights.size() == 0) {
                    noPublicNoteLabel.setVisibility(View.VISIBLE);
                    if (ReadingFragment.selectedBook.isPaid())
                        noPublicNoteLabel.setText(R.string.no_public_notes_for_samples);
                } else {
                    // Only built when there are notes to list, so the list view keeps no adapter
                    // otherwise.
                    AdapterPublicNotes adapterPublicNotes = new AdapterPublicNotes(getActivity(), ReadingFragment.publicHighlights);

                    publicNotesList = (ListView) rootView.findViewById(R.id.list_public_notes);
                    publicNotesList.setAdapter(adapterPublicNotes);

                }
            }

            return rootView;
        }

        /**
         * Saving first lets the typeface lookup, which is given the configuration, pick up the
         * radio just checked.
         */
        protected void refreshFont() {
            saveFontFace();

            Typeface typeface = BookView.GetFontFromConfing(getActivity(), rightToLeft, configuration);
            sampleTextView.setTypeface(typeface);
        }

        /**
         * finish only schedules closing, so the writes below still run. The offsets mirror
         * onCreateView: text size is progress plus 12, line spacing progress plus 0, scroll speed
         * progress plus 15.
         */
        protected void saveSettings() {
            getActivity().finish();
            configuration.setTextSize(fontSizeSeekBar.getProgress() + 12);
            configuration.setLineSpace(lineSpaceSeekBar.getProgress() + 0);
            saveFontFace();

            configuration.setBrightness(brightnessSeekBar.getProgress());

            // Classic gives DAY, sepia gives SEPIA, and anything else, including no radio checked,
            // gives NIGHT.
            configuration.setColourProfile(classicRadio.isChecked() ? Configuration.ColourProfile.DAY : sepiaRadio.isChecked() ? Configuration.ColourProfile.SEPIA
                    : Configuration.ColourProfile.NIGHT);

            configuration.setBrightnessAutoControl(!brightnessCheckBox.isChecked());
            configuration.putScrollSpeed(autoScrollSeekBar.getProgress() + 15);

            // Curl sets only horizontal paging to CURL and vertical to SLIDE; with no radio
            // checked both animations stay as stored.
            if (noneRadio.isChecked()) {
                configuration.setHorizontalAnimation(Configuration.AnimationStyle.NONE);
                configuration.setVerticalAnimation(Configuration.AnimationStyle.NONE);
            } else if (slideRadio.isChecked()) {
                configuration.setHorizontalAnimation(Configuration.AnimationStyle.SLIDE);
                configuration.setVerticalAnimation(Configuration.AnimationStyle.SLIDE);
            } else if (curlRadio.isChecked()) {
                configuration.setHorizontalAnimation(Configuration.AnimationStyle.CURL);
                configuration.setVerticalAnimation(Configuration.AnimationStyle.SLIDE);
            }

            // With no radio checked the stored download setting is kept.
            if (publicNotesNeverRadio.isChecked()) {
                configuration.setPublicNotesDownload(0);
            } else if (publicNotesWifiRadio.isChecked()) {
                configuration.setPublicNotesDownload(1);
            } else if (publicNotesAllRadio.isChecked()) {
                configuration.setPublicNotesDownload(2);
            }
        }

        /**
         * Stores the checked font for the current direction by its name.
         */
        private void saveFontFace() {
            String[] rightToLeftFonts = {"irserif", "iran", "nazanin"};
            String[] leftToRightFonts = {"sansserif", "serif"};

            // index into the font array of the current direction
            int selectedFontIndex = 1;
            // The checks leave 1 only for a checked Iran radio right-to-left or a checked serif
            // radio left-to-right, and 2 for Nazanin; for example right-to-left with Nazanin
            // checked gives 0, then 2, so "nazanin" is stored.
            if (!rightToLeft || !iranRadio.isChecked())
                selectedFontIndex = 0;
            if (rightToLeft && nazaninRadio.isChecked())
                selectedFontIndex = 2;
            if (!rightToLeft && serifRadio.isChecked())
                selectedFontIndex = 1;

            // The direction flag goes with the name, and the name always comes from the list of
            // that direction.
            if (rightToLeft)
                configuration.putFontFace(rightToLeft, rightToLeftFonts[selectedFontIndex]);
            else
                configuration.putFontFace(rightToLeft, leftToRightFonts[selectedFontIndex]);
        }
    }
}
