/*
 * Builds a menu bar with one menu of two items, installs it on the controller window and takes the
 * labels from the shared string table. Each click goes back to the controller, which is chosen by
 * comparing the event source with the two items.
 */
package realtime;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import repairbase.Strings;

/**
 * The window's menu bar: Preferences... and Quit.
 */
public class Menus implements ActionListener {
    private RTController mController;
    private Menu         mFileMenu = new Menu();
    private MenuItem     mPreferencesItem = new MenuItem();
    private MenuItem     mQuitItem = new MenuItem();

    public Menus(RTController controller) {
        mController = controller;
        mPreferencesItem.addActionListener(this);
        mQuitItem.addActionListener(this);
        mFileMenu.add(mPreferencesItem);
        mFileMenu.add(mQuitItem);
        MenuBar menuBar = new MenuBar();
        menuBar.add(mFileMenu);
        controller.setMenuBar(menuBar);
        setLanguage();
    }

    /**
     * Labels are read from the string table only here, so after the table's language changes, this
     * must run again to relabel the menu.
     */
    public void setLanguage() {
        mFileMenu.setLabel(Strings.getString(1));
        mPreferencesItem.setLabel(Strings.getString(2));
        mQuitItem.setLabel(Strings.getString(3));
    }

    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == mPreferencesItem) mController.processPreferences();
        if (event.getSource() == mQuitItem) mController.processQuit();
    }
}
