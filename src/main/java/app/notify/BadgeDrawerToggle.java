/*
 * Replaces the drawer toggle's arrow icon with a BadgeDrawable during construction and forwards
 * badge visibility and text to it.
 */
package app.notify;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BadgeDrawerToggle extends ActionBarDrawerToggle {

    private BadgeDrawable badge;

    public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                             int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        installBadge(activity);
    }

    /**
     * Uses reflection to read the toggle's private mActivityImpl and call its
     * getActionBarThemedContext; any exception, including a missing field or method, gives null.
     */
    private Context getThemedContext() {
        try {
            Field mActivityImplField = ActionBarDrawerToggle.class.getDeclaredField("mActivityImpl");
            mActivityImplField.setAccessible(true);
            Object mActivityImpl = mActivityImplField.get(this);
            Method getActionBarThemedContextMethod = mActivityImpl.getClass().getDeclaredMethod("getActionBarThemedContext");
            return (Context) getActionBarThemedContextMethod.invoke(mActivityImpl);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Falls back to the activity when no themed context was found, then installs the badge as the
     * toggle's arrow drawable; badge is therefore set before either setter can run.
     */
    private void installBadge(Activity activity) {
        Context themedContext = getThemedContext();
        if (themedContext == null) {
            themedContext = activity;
        }
        badge = new BadgeDrawable(themedContext);
        setDrawerArrowDrawable(badge);
    }

    public void setBadgeVisible(boolean visible) {
        badge.setBadgeVisible(visible);
    }

    public void setBadgeText(String text) {
        badge.setBadgeText(text);
    }
}
