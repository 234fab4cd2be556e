/*
 * Chooses and creates the main content fragment for the edition templates, and wires the
 * navigation drawer to a publication selector. loadTemplate maps a template name to one setup
 * method, and each setup method hides the social media container and stores a new fragment in
 * mContentFragment, choosing a phone or tablet class where both exist. Only the archive setup sets
 * usesNavigationDrawer, which completeSetup later reads to install the select-publication
 * listener. That listener opens the selector activity with request code 1685, and onActivityResult
 * matches the same code to update an archive fragment when the selector returns RESULT_OK.
 */
package com.sollario.infinitypro.component.helper.mainactivity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sollario.infinitypro.activity.Activity_FragmentHolderPro;
import com.sollario.infinitypro.activity.MainActivity;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.fragment.Fragment_PubliationSelector;
import com.sollario.infinitypro.fragment.content.edition.phone.Fragment_Edition_Basic;
import com.sollario.infinitypro.fragment.content.edition.phone.archive.Fragment_Edition_Archive;
import com.sollario.infinitypro.fragment.content.edition.phone.multipublication.Fragment_Edition_MultiPublication;
import com.sollario.infinitypro.fragment.content.edition.phone.singlepublication.Fragment_Edition_SinglePublication;
import com.sollario.infinitypro.fragment.content.edition.phone.singlepublicationhighlight.Fragment_Edition_SinglePublicationHighlight;
import com.sollario.infinitypro.fragment.content.edition.tablet.archive.Fragment_Edition_ArchiveGrid;
import com.sollario.infinitypro.fragment.content.edition.tablet.multipublication.Fragment_Edition_MultiPublicationTablet;

/**
 * Content handler that handles templates Luna, Sirius, Vulcan and Archive
 */
public class Content_EditionHandler extends ContentHandler {

    public Content_EditionHandler(MainActivity _mainActivity)
    {
        super(_mainActivity);
    }

    /**
     * Matching ignores case, so "luna" and "LUNA" both pick the single publication fragment.
     */
    @Override
    public void loadTemplate(String templateName)
    {
        try
        {
            if (templateName.equalsIgnoreCase("Luna")) //Single Publication
            {
                setupSinglePublicationFragment();
            }
            else if (templateName.equalsIgnoreCase("Sirius")) //Single Publication Highlight
            {
                setupSinglePublicationHighlightFragment();
            }
            else if (templateName.equalsIgnoreCase("Vulcan")) //Multi Publication
            {
                setupMultiPublicationFragment();
            }
            else if (templateName.equalsIgnoreCase("Archive_A"))
            {
                setupArchiveFragment();
            }
            else
            {
                // The exception is caught just below, so an unknown name only prints a stack trace
                // and leaves mContentFragment as it was.
                throw new Exception("### Fatal Error ### Unknown template: [" + templateName + "]");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes the list through the shared Fragment_Edition_Basic type; if the current fragment
     * is null or not of that type, the cast fails inside the try and only a stack trace is
     * printed.
     */
    @Override
    public void refreshClicked()
    {
        super.refreshClicked();

        try
        {
            //Lets Refresh the Fragment
            ((Fragment_Edition_Basic)mContentFragment).refreshList();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up the Single Publication Fragment
     */
    protected void setupSinglePublicationFragment()
    {
        try
        {
            mActivity.mSocialMediaContainer.setVisibility(View.GONE);

            //Lets show a Single Publication View
            mContentFragment = new Fragment_Edition_SinglePublication();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up the Single Publication Highltight Fragment
     */
    protected void setupSinglePublicationHighlightFragment()
    {
        try
        {
            mActivity.mSocialMediaContainer.setVisibility(View.GONE);

            //Lets show a Single Publication View
            mContentFragment = new Fragment_Edition_SinglePublicationHighlight();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up the Multi Publication Fragment
     */
    protected void setupMultiPublicationFragment()
    {
        try
        {
            mActivity.mSocialMediaContainer.setVisibility(View.GONE);

            // mApplication.isPhone selects the phone list fragment; otherwise the tablet layout is
            // used.
            if (mApplication.isPhone)
            {
                mContentFragment = new Fragment_Edition_MultiPublication();
            }
            else
            {
                mContentFragment = new Fragment_Edition_MultiPublicationTablet();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up the Archive Fragment
     */
    protected void setupArchiveFragment()
    {
        try
        {
            // This is the only setup that sets this flag, so only the Archive_A template gets the
            // publication selector listener in completeSetup.
            usesNavigationDrawer = true;
            mActivity.mSocialMediaContainer.setVisibility(View.GONE);
            if (mApplication.isPhone)
            {
                mContentFragment = new Fragment_Edition_Archive();
            }
            else
            {
                mContentFragment = new Fragment_Edition_ArchiveGrid();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the base setup first, then attaches the drawer listener when the chosen template uses
     * the navigation drawer.
     */
    @Override
    public void completeSetup()
    {
        super.completeSetup();

        try
        {
            if (usesNavigationDrawer)
            {
                //Setup Nav Listener for Selecting Publications
                if (mNavigationHandler.mSelectPublicationListener == null)
                {
                    mNavigationHandler.mSelectPublicationListener = new Listeners.Listener_SelectPublication() {
                        @Override
                        public void openPublicationSelector() {
                            try
                            {
                                openPublicationSelectorType();
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    };
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Opens the Publication Selector in a Fragment Holder
     */
    protected void openPublicationSelectorType()
    {
        try
        {
            //Lets open the Fragment Holger as needed (Smartphone = Full Screen, Tablet = Dialog)
            Intent pubSelectorIntent = new Intent(mActivity, Activity_FragmentHolderPro.class);
            // The holder activity receives the selector fragment's class name as an extra instead
            // of an instance.
            pubSelectorIntent.putExtra("loadThisFragment", Fragment_PubliationSelector.class.getName());
            // Phones show the selector full screen with a short title, and tablets open it as a
            // dialog.
            if (mApplication.isPhone)
            {
                pubSelectorIntent.putExtra("fragmentTitle", "EDITIONS");
            }
            else //DialogBox
            {
                pubSelectorIntent.putExtra("fragmentTitle", "Select your edition");
                pubSelectorIntent.putExtra("isDialog", true);

                //Set the size
                if (mApplication.isXLargeTab)
                {
                    pubSelectorIntent.putExtra("allowRotation", true);
                    pubSelectorIntent.putExtra("dialogWidth", 550);
                }
                else //Large Tablet
                {
                    pubSelectorIntent.putExtra("dialogHeight", 450);
                    pubSelectorIntent.putExtra("dialogWidth", 450);
                }
            }

            // This request code must match the check in onActivityResult, or the result will not
            // update the archive.
            mActivity.startActivityForResult(pubSelectorIntent, 1685);

            //Close the Nav
            mNavigationHandler.mDrawerLayout.closeDrawers();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The base handler always sees the result first; this class reacts only to RESULT_OK for the
     * selector request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            try
            {
                if (requestCode == 1685)
                {
                    //Lets see if we can update the Archive
                    if (mContentFragment instanceof Fragment_Edition_Archive)
                    {
                        ((Fragment_Edition_Archive)mContentFragment).checkPublication();
                        ((Fragment_Edition_Archive)mContentFragment).refreshList();
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }



}
