/*
 * Holds fixed integer attribute resource ids, plus styleable arrays that group some of them with
 * indices into each array. Nothing is computed: every Attr field and array entry is a literal.
 * Several arrays repeat values from Attr, so the two must be kept in step by hand.
 */
package unnamed;

public final class Resources2 {

        // Attribute resource ids
        public static final class Attr {
            /**
             * Does nothing. Every member is static, so callers read the fields without an
             * instance.
             */
            public Attr()
            {

            }
            /**
             * Same value as the single entry of Styleable.Themes, which sits at index
             * Themes_numberProgressBarStyle, 0; changing one means changing the other.
             */
            public static final int numberProgressBarStyle = 2130772204;

            /**
             * No styleable array here repeats the action bar, action mode, search view or text
             * appearance ids below, so each can change on its own.
             */
            public static final int actionBarDivider = 2130772134;
            public static final int actionBarItemBackground = 2130772135;
            public static final int actionBarSize = 2130772133;
            public static final int actionBarSplitStyle = 2130772131;
            public static final int actionBarStyle = 2130772130;
            public static final int actionBarTabBarStyle = 2130772127;
            public static final int actionBarTabStyle = 2130772126;
            public static final int actionBarTabTextStyle = 2130772128;
            public static final int actionBarWidgetTheme = 2130772132;
            public static final int actionButtonStyle = 2130772178;
            public static final int actionDropDownStyle = 2130772177;
            public static final int actionMenuTextAppearance = 2130772136;
            public static final int actionMenuTextColor = 2130772137;
            public static final int actionModeBackground = 2130772140;
            public static final int actionModeCloseButtonStyle = 2130772139;
            public static final int actionModeCloseDrawable = 2130772142;
            public static final int actionModePopupWindowStyle = 2130772144;
            public static final int actionModeShareDrawable = 2130772143;
            public static final int actionModeSplitBackground = 2130772141;
            public static final int actionModeStyle = 2130772138;
            public static final int actionOverflowButtonStyle = 2130772129;
            public static final int activityChooserViewStyle = 2130772190;
            public static final int background = 2130771968;
            public static final int backgroundSplit = 2130771969;
            public static final int backgroundStacked = 2130772107;
            public static final int customNavigationLayout = 2130772108;
            public static final int displayOptions = 2130772102;
            public static final int divider = 2130771970;
            public static final int dividerVertical = 2130772176;
            public static final int dropDownListViewStyle = 2130772180;
            public static final int dropdownListPreferredItemHeight = 2130772182;
            public static final int expandActivityOverflowButtonDrawable = 2130772115;
            public static final int height = 2130771971;
            public static final int homeAsUpIndicator = 2130772179;
            public static final int homeLayout = 2130772109;
            public static final int icon = 2130772105;
            public static final int iconifiedByDefault = 2130772124;
            public static final int indeterminateProgressStyle = 2130772111;
            public static final int initialActivityCount = 2130772114;
            public static final int itemPadding = 2130772113;
            /**
             * Repeated at index 1 of Styleable.NumberProgressBar, the index that
             * NumberProgressBar_max names.
             */
            public static final int max = 2130772064;

            public static final int navigationMode = 2130772101;
            public static final int listPopupWindowStyle = 2130772189;
            public static final int listPreferredItemHeightSmall = 2130772170;
            public static final int listPreferredItemPaddingLeft = 2130772171;
            public static final int listPreferredItemPaddingRight = 2130772172;
            public static final int logo = 2130772106;
            public static final int popupMenuStyle = 2130772181;
            /**
             * Repeated at index 0 of Styleable.NumberProgressBar. The progress_ fields below fill
             * indices 2 to 9 of that array.
             */
            public static final int progress = 2130772063;
            public static final int progressBarPadding = 2130772112;
            public static final int progressBarStyle = 2130772110;
            /**
             * These eight fields are listed by name, not by value. In the array they sit by value,
             * from progress_unreached_color at index 2 to progress_text_visibility at index 9.
             */
            public static final int progress_reached_bar_height = 2130772067;
            public static final int progress_reached_color = 2130772066;
            public static final int progress_text_color = 2130772070;
            public static final int progress_text_offset = 2130772071;
            public static final int progress_text_size = 2130772069;
            public static final int progress_text_visibility = 2130772072;
            public static final int progress_unreached_bar_height = 2130772068;
            public static final int progress_unreached_color = 2130772065;
            public static final int queryHint = 2130772125;


            public static final int searchDropdownBackground = 2130772157;
            public static final int searchResultListItemHeight = 2130772167;
            public static final int searchViewCloseIcon = 2130772158;
            public static final int searchViewEditQuery = 2130772162;
            public static final int searchViewEditQueryBackground = 2130772163;
            public static final int searchViewGoIcon = 2130772159;
            public static final int searchViewSearchIcon = 2130772160;
            public static final int searchViewTextField = 2130772164;
            public static final int searchViewTextFieldRight = 2130772165;
            public static final int searchViewVoiceIcon = 2130772161;
            public static final int selectableItemBackground = 2130772146;
            public static final int spinnerDropDownItemStyle = 2130772155;
            public static final int subtitle = 2130772104;
            public static final int subtitleTextStyle = 2130771972;
            public static final int textAppearanceLargePopupMenu = 2130772148;
            public static final int textAppearanceSearchResultSubtitle = 2130772169;
            public static final int textAppearanceSearchResultTitle = 2130772168;
            public static final int textAppearanceListItemSmall = 2130772173;
            public static final int textAppearanceSmallPopupMenu = 2130772149;
            public static final int textColorSearchUrl = 2130772166;
            public static final int title = 2130772103;
            public static final int titleTextStyle = 2130771973;
            public static final int windowActionBar = 2130772185;
            public static final int windowActionBarOverlay = 2130772186;
            public static final int windowSplitActionBar = 2130772188;


        }
        // Styleable attribute arrays and the indices into them
        public static final class Styleable {
            /**
             * One-entry array holding the same id as Attr.numberProgressBarStyle.
             */
            public static final int[] Themes = {
                    2130772204
            };
            public static final int Themes_numberProgressBarStyle = 0;
            /**
             * The ten ids are in ascending order, and each equals one Attr field: the first is
             * Attr.progress and the second is Attr.max. Reordering, adding or removing an entry
             * shifts positions, so every NumberProgressBar_ index below must then be rechecked.
             */
            public static final int[] NumberProgressBar = {
                    2130772063, 2130772064, 2130772065, 2130772066,
                    2130772067, 2130772068, 2130772069, 2130772070,
                    2130772071, 2130772072
            };
            /**
             * Each index picks the entry whose value equals the Attr field with the same suffix;
             * index 1 gives 2130772064, the value of Attr.max.
             */
            public static final int NumberProgressBar_max = 1;
            public static final int NumberProgressBar_progress = 0;
            /**
             * Index 4 gives the fifth entry, 2130772067, equal to
             * Attr.progress_reached_bar_height.
             */
            public static final int NumberProgressBar_progress_reached_bar_height = 4;
            public static final int NumberProgressBar_progress_reached_color = 3;
            /**
             * Index 7 gives 2130772070, equal to Attr.progress_text_color.
             */
            public static final int NumberProgressBar_progress_text_color = 7;
            public static final int NumberProgressBar_progress_text_offset = 8;
            public static final int NumberProgressBar_progress_text_size = 6;
            /**
             * Index 9 gives the last entry, 2130772072, equal to Attr.progress_text_visibility.
             * With ten entries, 9 is the highest valid index.
             */
            public static final int NumberProgressBar_progress_text_visibility = 9;
            public static final int NumberProgressBar_progress_unreached_bar_height = 5;
            /**
             * Index 2 gives 2130772065, equal to Attr.progress_unreached_color.
             */
            public static final int NumberProgressBar_progress_unreached_color = 2;
        }
    }
