package com.pelvotia.gamelib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Html;
import android.widget.Toast;

/**
 * Hands an HTML email to the email app the user picks.
 */
public class EmailSender
{
    private Activity mActivity;

    public EmailSender(Activity activity)
    {
        mActivity = activity;
    }

    /**
     * An empty recipient leaves the choice to the user in the email app.
     */
    public void send(String sEmailTo, String sSubject, String sBody)
    {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/html");
        if (sEmailTo != null && !sEmailTo.equals(""))
        {
            email.putExtra(Intent.EXTRA_EMAIL, new String[] { sEmailTo });
        }
        email.putExtra(Intent.EXTRA_SUBJECT, sSubject);
        email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sBody));

        try
        {
            mActivity.startActivity(Intent.createChooser(email, sSubject));
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(mActivity, R.string.no_email_clients, Toast.LENGTH_LONG).show();
        }
    }
}
