/*
 * Describes one view for both orientations: layouts, background colour and images, per-orientation
 * State maps, child view strings, child template configurations, event lists by key, a data URL
 * and root path, tabs and visibility. clone builds a deep copy by calling each nested type's clone
 * and private helpers that copy each collection, while strings and the visibility value are
 * shared. Each helper returns null for a null collection and a new, possibly empty, one otherwise,
 * so the copy keeps the difference between null and empty.
 */
package com.sollario.infinity.components.objectified.infinity;

import com.sollario.infinity.components.Consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ViewConfiguration {
    public String identifier;
    public String type;
    public LayoutConfiguration portraitConfiguration;
    public LayoutConfiguration landscapeConfiguration;
    public String backgroundColour;
    public String portraitBackgroundImage;
    public String landscapeBackgroundImage;
    public HashMap<String, State> portraitStates;
    public HashMap<String, State> landscapeStates;
    public ArrayList<String> childViews;
    public HashMap<String, ViewConfiguration> childTemplates;
    public HashMap<String, ArrayList<Event>> events;
    public String templateId;
    public String dataUrl;
    public String dataRootPath;
    public ArrayList<Tab> tabs;
    public Consts.ORIENTATION_VISIBILITY visiblity;

    /**
     * Fields are set one by one on a fresh instance, so a field added to the class must be copied
     * here or the copy will leave it at its default.
     */
    public ViewConfiguration clone()
    {
        ViewConfiguration cfg = new ViewConfiguration();

        cfg.identifier = this.identifier;
        cfg.type = this.type;

        // Clones each layout only when it is present; LayoutConfiguration.clone copies its own
        // null parts as null.
        if(this.portraitConfiguration != null)
        {
            cfg.portraitConfiguration = this.portraitConfiguration.clone();
        }

        if(this.landscapeConfiguration != null)
        {
            cfg.landscapeConfiguration = this.landscapeConfiguration.clone();
        }

        cfg.backgroundColour = this.backgroundColour;

        if(this.portraitBackgroundImage != null)
        {
            cfg.portraitBackgroundImage = this.portraitBackgroundImage;
        }

        if(this.landscapeBackgroundImage != null)
        {
            cfg.landscapeBackgroundImage = this.landscapeBackgroundImage;
        }

        cfg.portraitStates = cloneStates(this.portraitStates);
        cfg.landscapeStates = cloneStates(this.landscapeStates);

        cfg.childViews = cloneChildViews();

        cfg.events = cloneEvents();

        cfg.dataUrl = this.dataUrl;
        cfg.dataRootPath = this.dataRootPath;
        cfg.templateId = this.templateId;

        cfg.childTemplates = cloneChildTemplates();

        cfg.tabs = cloneTabs();

        cfg.visiblity = this.visiblity;
        return cfg;
    }

    /**
     * Each Tab is cloned, so the list must hold no null elements.
     */
    private ArrayList<Tab> cloneTabs()
    {
        ArrayList<Tab> clonedTabs = null;

        if(tabs != null)
        {
            clonedTabs = new ArrayList<Tab>();
            for(Tab tab :this.tabs)
            {
                clonedTabs.add(tab.clone());
            }
        }

        return clonedTabs;
    }

    /**
     * Recurses into ViewConfiguration.clone for every template, so nested templates are copied to
     * any depth. The templates must not lead back to a configuration that is already being cloned,
     * or the recursion never ends.
     */
    private HashMap<String, ViewConfiguration> cloneChildTemplates()
    {
        HashMap<String, ViewConfiguration> templates = null;
        if(this.childTemplates != null)
        {
            templates = new HashMap<String,ViewConfiguration>();
            Iterator<String> templateItr = this.childTemplates.keySet().iterator();
            while(templateItr.hasNext())
            {
                String key = templateItr.next();
                ViewConfiguration template = this.childTemplates.get(key);
                templates.put(key, template.clone());
            }
        }

        return templates;
    }

    /**
     * Builds a new list per key and clones every Event in it. Each key must map to a non-null list
     * of non-null events.
     */
    private HashMap<String, ArrayList<Event>> cloneEvents()
    {
        HashMap<String, ArrayList<Event>> eventsClone = null;

        if(this.events != null)
        {
            eventsClone = new HashMap<String, ArrayList<Event>>();
            Iterator<String> eventItr = this.events.keySet().iterator();

            while(eventItr.hasNext())
            {
                String key = eventItr.next();
                ArrayList<Event> evtCollection = events.get(key);

                ArrayList<Event> eventsCollectionClone = new ArrayList<Event>();
                for(Event evt : evtCollection)
                {
                    eventsCollectionClone.add(evt.clone());
                }

                eventsClone.put(key, eventsCollectionClone);
            }
        }

        return eventsClone;
    }

    /**
     * Copies the strings into a new list, so adding or removing children on the copy leaves this
     * list unchanged.
     */
    private ArrayList<String> cloneChildViews()
    {
        ArrayList<String> children = null;

        if(this.childViews != null)
        {
            children = new ArrayList<String>();
            for(String child : this.childViews)
            {
                children.add(child);
            }
        }

        return children;
    }

    /**
     * Serves both orientations. Each State is copied with State.clone, which builds new bindings
     * and templates maps, so state values must not be null.
     */
    private HashMap<String, State> cloneStates(HashMap<String, State> states)

    {
        if(states == null)
        {
            return null;
        }

        HashMap<String, State> orientationStates = new HashMap<String, State>();
        Iterator<String> portStateItr = states.keySet().iterator();
        while(portStateItr.hasNext())
        {
            String key = portStateItr.next();
            State state = states.get(key);
            orientationStates.put(key, state.clone());
        }


        return orientationStates;
    }
}
