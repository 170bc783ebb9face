package com.renvovo.mobile.android.lib.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.renvovo.mobile.android.lib.application.rest.ListEntitiesCommand;
import com.renvovo.mobile.android.lib.framework.list.ContextMenuContainer;
import com.renvovo.mobile.android.lib.framework.list.EntityListHandler;

import java.util.ArrayList;

/**
 * This class holds the views of list of entities, like CameraPage, AlarmPage, map <br>
 * It acts as a linked list, to push entities on it and go back when the user press back.<br>
 * It use "getIntent().getSerializable()"
 *
 * @see android.app.ListActivity
 */
public class EntityListGroup extends ActivityGroup {

    // Attributes
    private ArrayList<String>mIdList=null;
    /**
     * Child ids are the decimal string of this counter, starting at "1". They are never reused, so
     * a destroyed child's id never goes to a new child.
     */
    private int mIdGen=1;

    /*
     *  Menu recursion guard variable
     */
    private boolean menuRecursionGuard = false;

    /**
     * Forwards the list extras of the intent to the first child EntityListPage and starts it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // mIdList is the back stack of child ids: the first entry is the root page and the last
        // entry is the visible page.
        if(mIdList==null) mIdList=new ArrayList<String>();

        //fetch intent
        Intent i = new Intent(this, EntityListPage.class);
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            ListEntitiesCommand command  = (ListEntitiesCommand)extras.getSerializable(EntityListPage.COMMAND);
            if(command != null) i.putExtra(EntityListPage.COMMAND, command);

            EntityListHandler elh = (EntityListHandler)extras.getSerializable(EntityListPage.LIST_HANDLER);
            if(elh != null) i.putExtra(EntityListPage.LIST_HANDLER, elh);

            ContextMenuContainer cmc = (ContextMenuContainer)extras.getSerializable( EntityListPage.CONTEXT_MENU );
            if( cmc != null ) i.putExtra(EntityListPage.CONTEXT_MENU, cmc);
        }

        // The first child becomes the root, at index 0 of mIdList.
        startChildActivity(i);
    }

    /*
     * Pop the current task from the stack and show the previous intent
     * It is called when a child activity finishes, e.g. from onBackPressed()
     */
    @Override
    public void finishFromChild(Activity child)
    {
        LocalActivityManager manager = getLocalActivityManager();
        int index=mIdList.size()-1;
        // With only the root left, or no child at all, the whole group finishes instead of
        // popping, so the root page is never destroyed alone.
        if (index < 1) {
            finish();
            return;
        }
        manager.destroyActivity(mIdList.get(index), true);
        mIdList.remove(index);
        index--;
        // The previous page is started again under its own id and intent, and its window becomes
        // the group's content.
        String lastId = mIdList.get(index);
        Intent lastIntent = manager.getActivity(lastId).getIntent();
        Window newWindow = manager.startActivity(lastId, lastIntent);
        setContentView(newWindow.getDecorView());
    }

    /*
     *  Create a child activity.
     *  It is called from child activities through EntityListPage.startActivityFromParent
     */
    public void startChildActivity(Intent intent)
    {
        // The counter advances even when startActivity returns no window. That id is then skipped
        // and never added to the stack.
        String id=""+mIdGen++;
        Window window = getLocalActivityManager().startActivity(id, intent);

        if (window != null) {
            mIdList.add(id);
            setContentView(window.getDecorView());
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Need to override onKeyDown/-Up otherwise EntityListPage will not be notified of onBackPressed call
        return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean back = keyCode == KeyEvent.KEYCODE_BACK;
        if (back) {
            onBackPressed();
        }
        return back ? true : super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        //Must pop the logout dialog right there
        int length = mIdList.size();
        // Finishing the top child makes Android call finishFromChild, which pops the stack. At the
        // root a logout dialog is shown instead of leaving.
        if (length > 1) {
            Activity current = getLocalActivityManager().getActivity(mIdList.get(length - 1));
            current.finish();
        } else {
            ActivityUtil.popLogoutDialog(this.getCurrentActivity());
        }
    }
    @Override
    public boolean onSearchRequested() {
        return getCurrentActivity().onSearchRequested();
    }

    public boolean performSearch() {
        Activity activity = getCurrentActivity();
        if (activity instanceof EntityListPage) {
            return ((EntityListPage)activity).performSearch();
        }
        return false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // entity list group menu is empty, the menu is built in onPrepareOptionsMenu
        return true;
    }


    /**
     * This function redirect the menu system to the current entity list page
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // CALL To prevent recursion
        if(menuRecursionGuard)
        {
            // Stop recursion
            return false;
        }

        // The child's onCreateOptionsMenu may lead back into this method. Re-entry then returns
        // false and adds nothing.
        menuRecursionGuard = true;

        // Clearing first keeps items from a previously shown child from piling up.
        menu.clear();

        boolean result = getCurrentActivity().onCreateOptionsMenu(menu);

        //Stop the recursion
        menuRecursionGuard = false;

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return getCurrentActivity().onOptionsItemSelected(item);
    }
}
