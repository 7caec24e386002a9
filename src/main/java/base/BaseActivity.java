package base;

import androidx.fragment.app.FragmentActivity;

/**
 * Common base of the app's activities; a FragmentActivity so that screens can host the settings
 * menu fragment.
 */
public class BaseActivity extends FragmentActivity
{
}
