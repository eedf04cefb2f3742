/*
 * Settings screen inflated from R.xml.preferences in onCreatePreferences; onActivityCreated then
 * finds preferences by key and wires their behaviour. List choices show the chosen entry's label
 * as their summary, and choosing a notification sound also plays it once. The name field is cut to
 * 12 characters, and the feed choice lists the labels of the selected feeds. There is also an item
 * that opens the privacy policy page in a browser, and the app version name appears as a summary.
 */
package daily.conservative.news.report

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.appbar.AppBarLayout
import daily.conservative.news.report.premium.R
import unnamed.AppVersion

class FragmentSetting : PreferenceFragmentCompat() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity
        if (activity is HomeActivity) {
            activity.findViewById<AppBarLayout>(R.id.appbar).setExpanded(true, false)
        }
        // Summaries show the entry label, not the stored value; they are set once here, and the
        // listeners refresh them on change.
        val textSize = findPreference("txtSize") as? ListPreference
        textSize?.setSummary(textSize.entry)
        textSize?.setOnPreferenceChangeListener(TextSummaryListener(textSize))
        val columns = findPreference("column") as? ListPreference
        columns?.setSummary(columns.entry)
        columns?.setOnPreferenceChangeListener(ListSummaryListener(columns))
        val sound = findPreference("s_sound") as? ListPreference
        sound?.setSummary(sound.entry)
        sound?.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                // findIndexOfValue maps the new value to its index in entries, giving the label to
                // show.
                sound.setSummary(sound.entries[sound.findIndexOfValue(newValue as? String)])
                var ringTone: Uri
                // Four codes map to raw sound resources, addressed as android.resource URIs built
                // from the package name and resource id; any other value uses the system default
                // notification sound.
                when (newValue as String) {
                    "si" -> ringTone = Uri.parse("android.resource://" + this@FragmentSetting.activity!!.packageName + "/" + R.raw.sirensound)
                    "im" -> ringTone = Uri.parse("android.resource://" + this@FragmentSetting.activity!!.packageName + "/" + R.raw.intro)
                    "gl" -> ringTone = Uri.parse("android.resource://" + this@FragmentSetting.activity!!.packageName + "/" + R.raw.doorbell)
                    "bk" -> ringTone = Uri.parse("android.resource://" + this@FragmentSetting.activity!!.packageName + "/" + R.raw.bleekerbreeder)
                    else -> ringTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                }
                if (ringTone != null) {
                    RingtoneManager.getRingtone(this@FragmentSetting.activity, ringTone).play()
                }
                return true
            }
        })
        // Hard casts, so the keys "pname" and "feed_choice" must exist in R.xml.preferences.
        val pname = findPreference("pname") as EditTextPreference
        pname.setSummary(pname.text)
        pname.onPreferenceChangeListener = TitleLengthListener(pname)
        val feedChoice = findPreference("feed_choice") as MultiSelectListPreference
        feedChoice.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                // The listener runs before the new set is stored, so the new values are passed in
                // rather than read back.
                updateFeedSummary(preference as MultiSelectListPreference, newValue as? Set<String>)
                return true
            }
        }
        // Passing null makes the summary come from the values already saved.
        setSummaryFromValues(feedChoice, null)
        val termLaunch = findPreference("terms_launch")
        termLaunch.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val i = Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://news-app.example/privacy_policy.html"))
                startActivity(i)
                return true
            }
        }
        val appVersion = findPreference("app_version")
        if (appVersion != null) {
            appVersion.setSummary(AppVersion.getVersionName(context))
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    class TextSummaryListener(private val listPreference: ListPreference) : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
            // Turns the new value into its entry label for the summary.
            listPreference.summary = listPreference.entries[listPreference.findIndexOfValue(newValue as? String)]
            return true
        }
    }

    class ListSummaryListener(private val listPreference: ListPreference) : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
            // Same mapping as TextSummaryListener, from value to label.
            listPreference.summary = listPreference.entries[listPreference.findIndexOfValue(newValue as? String)]
            return true
        }
    }

    /**
     * Keeps at most 12 UTF-16 units. If a low surrogate sits at index 12, a cut at 12 would split
     * a surrogate pair, so the cut moves to 11. For 11 letters followed by an emoji, the length is
     * 13 and index 12 is the low surrogate, so only the 11 letters are kept.
     */
    class TitleLengthListener(private val editPreference: EditTextPreference) : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
            var value = newValue as String
            if (value.length > 12) {
                var endPosition = 12
                if (Character.isLowSurrogate(value[12])) {
                    --endPosition
                }
                value = value.substring(0, Math.min(value.length, endPosition))
                // Stores the shortened text directly, because returning false below stops the
                // framework from saving the value.
                editPreference.text = value
            }
            editPreference.summary = value
            // false once shortened, so the framework does not store the full text over it.
            return value == newValue
        }
    }

    companion object {
        fun updateFeedSummary(multiSelectListPreference: MultiSelectListPreference, newValue: Set<String>?) {
            setSummaryFromValues(multiSelectListPreference, newValue)
        }

        /**
         * Joins the labels of the values with ", ", in the set's iteration order; values A and B
         * with labels "Alpha" and "Beta" give "Alpha, Beta", and an empty set gives an empty
         * summary.
         */
        private fun setSummaryFromValues(listPreference: MultiSelectListPreference, values: Set<String>?) {
            val value = values ?: listPreference.values
            val entries = listPreference.entries
            var summary = ""
            for (feed in value) {
                if (!summary.isEmpty()) {
                    summary += ", "
                }
                summary += entries[listPreference.findIndexOfValue(feed)]
            }
            listPreference.summary = summary
        }
    }
}
