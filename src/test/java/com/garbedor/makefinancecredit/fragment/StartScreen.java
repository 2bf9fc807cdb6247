package com.garbedor.makefinancecredit.fragment;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import unnamed.ApiConfig;

// The start of the screen under Robolectric, its host here (see README): the API stand-in with account u1
// (balance 500.25, 120 withdrawn), the screen opened as Android opens it, then what it shows
public class StartScreen extends BalanceReportFragmentTest
{
    @Test
    public void show() throws Exception
    {
        BalanceReportFragment screen = openWithBalance();
        System.out.println(screen.getSupportActionBar().getTitle() + ", API stand-in at " + ApiConfig.BASE_URL);
        for (int i = 0; i < screen.rootLayout.getChildCount(); i++)
        {
            View view = screen.rootLayout.getChildAt(i);
            // Each child prints as its resource entry name followed by its text or class name; a
            // child with no id would make getResourceEntryName throw.
            System.out.println(screen.getResources().getResourceEntryName(view.getId()) + ": "
                    + (view instanceof TextView ? ((TextView) view).getText() : view.getClass().getSimpleName()));
        }
    }
}
