/*
 * Creates Android views from layout type strings and draws the circle and shape types.
 * getComponentForType builds each widget with the context of viewMaker's root view, so viewMaker
 * must be assigned first. The ShapeView subclasses made there call createCircle or shapeChecker
 * from onDraw, passing their String tag as the view id. Drawing combines ShapeView overrides with
 * configuration looked up through viewMaker for the current orientation. getMissingKey supplies
 * values from the default state bindings, trying the other orientation when needed, and
 * sanityCheck tests whether a view's tag begins with a given id.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.State;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.widgets.AdvertView;
import com.sollario.infinity.widgets.InboxImageView;
import com.sollario.infinity.widgets.InfinityEllipsizingTextView;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.InfinityVideoView;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.infinity.widgets.MiniFlipView;
import com.sollario.infinity.widgets.ProgressBarTextView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.infinity.widgets.ShapeView;
import com.sollario.infinity.widgets.TabViewWidget;
import com.sollario.infinity.widgets.pslive.PSLiveTextView;

import java.util.HashMap;

public class ObjectMinion {

    protected static final String TAG = "ObjectMinion";

    /**
     * Supplies the context, orientation flag and configuration maps that every method except
     * sanityCheck uses; it must be set before those are called.
     */
    public ViewMaker viewMaker;

    protected Paint viewPainter = new Paint();

    /**
     * Maps a type string to a new, unconfigured view, and unknown types get a plain View. Any
     * exception returns null instead, including the NullPointerException that a null type raises
     * in the String switch.
     */
    public View getComponentForType(String type){
        View returnView = null;
        try {
            switch (type) {
                case "PSLCollectionView":
                case "PSLTableView":
                    // Both collection and table types become a vertical list. The layout manager
                    // goes on the RecyclerView held inside the InfinityRecyclerView wrapper.
                    returnView = new InfinityRecyclerView(viewMaker.rootView.getContext());
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(viewMaker.rootView.getContext());
                    mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    ((InfinityRecyclerView)returnView).recyclerView.setLayoutManager(mLayoutManager);
                    break;
                case "PSLCollectionCell":
                case "PSLScrollViewCell":
                case "PSLViewController":
                case "PSLReaderSubViewViewController":
                case "PSLDataCaptureViewController":
                case "PSLContainer":
                case "PSLFlowBox":
                case "PSLFlowBoxSE":
                    // All of these container types share a plain RelativeLayout.
                    returnView = new RelativeLayout(viewMaker.rootView.getContext());
                    break;
                case "PSLTabBarController":
                    returnView = new TabViewWidget(viewMaker.rootView.getContext());
                    break;
                case "PSLReaderViewController":
                    returnView = new ReaderView(viewMaker.rootView.getContext());
                    break;
                case "PSLProgressView":
                    returnView = new ProgressBarTextView(viewMaker.rootView.getContext());
                    returnView.setBackgroundColor(Color.RED);
                    break;
                case "PSLTextField":
                    returnView = new EditText(viewMaker.rootView.getContext());
                    break;
                case "PSLCircle":
                    // The tag is cast to String and used as the configuration id on every draw.
                    // The tag must therefore be set before the first draw, and a non-String tag
                    // throws from onDraw.
                    returnView = new ShapeView(viewMaker.rootView.getContext()){

                        @Override
                        protected void onDraw(Canvas canvas) {
                            super.onDraw(canvas);
                            String viewId = (String)getTag();
                            createCircle(viewId, canvas, this);
                        }
                    };
                    break;
                case "PSLShape":
                case "PSLHorizontalKeyline":
                case "PSLVerticalKeyline":
                    returnView = new ShapeView(viewMaker.rootView.getContext()){

                        @Override
                        protected void onDraw(Canvas canvas) {
                            super.onDraw(canvas);
                            String viewId = (String)getTag();
                            shapeChecker(viewId, canvas, this);
                        }
                    };
                    break;
                case "PSLLabel":
                    returnView = new InfinityEllipsizingTextView(viewMaker.rootView.getContext());
                    break;
                case "PSLButton":
                    returnView = new Button(viewMaker.rootView.getContext());
                    break;
                case "PSLImageView":
                    returnView = new ImageView(viewMaker.rootView.getContext());
                    ((ImageView)returnView).setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;
                case "PSLMiniFlip":
                    returnView = new MiniFlipView(viewMaker.rootView.getContext());
                    break;
                case "PSLVideoPlayerView":
                    returnView = new InfinityVideoView(viewMaker.rootView.getContext());
                    break;
                case "PSLAdvertView":
                    returnView = new AdvertView(viewMaker.rootView.getContext());
                    break;
                case "PSLWebView":
                    returnView = new InfinityWebView(viewMaker.rootView.getContext());
                    break;
                case "PSLDropDown":
                    returnView = new Spinner(viewMaker.rootView.getContext());
                    break;
                case "PSLScrollView":
                    returnView = new ScrollView(viewMaker.rootView.getContext());
                    break;
                case "PSLPuzzleView":
                    returnView = new PuzzleView(viewMaker.rootView.getContext());
                    break;
                case "PSLScrollViewHorizontal":
                    returnView = new HorizontalScrollView(viewMaker.rootView.getContext());
                    break;
                case "PSLTextView":
                    returnView = new PSLiveTextView(viewMaker.rootView.getContext());
                    break;
                case "PSLPushInboxIcon":
                    returnView = new InboxImageView(viewMaker.rootView.getContext());
                    break;
                default:
                    returnView = new View(viewMaker.rootView.getContext());
                    break;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            returnView = null;
        }
        return returnView;
    }


    /**
     * Draws a filled circle or oval sized from the configured position for the current
     * orientation, not from the canvas. A missing configuration or a bad colour or opacity string
     * throws and is caught, so nothing is drawn.
     */
    protected void createCircle(String viewId, Canvas canvas, ShapeView canvasView){
        try {
            ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(viewId);
            if (viewConfiguration == null) {
                viewConfiguration = viewMaker.uniqueConfigurations.get(viewId);
            }

            float width;
            float height;

            LayoutConfiguration layoutConfiguration = null;
            if (viewMaker.isPortrait) {
                layoutConfiguration = viewConfiguration.portraitConfiguration;
            } else {
                layoutConfiguration = viewConfiguration.landscapeConfiguration;
            }

            // The centre is half the configured width and height: a 200x100 position gives (100,
            // 50).
            float cx = layoutConfiguration.position.width / 2.0F;
            float cy = layoutConfiguration.position.height / 2.0F;

            float radius;



            String foregroundColour;
            // Each style value prefers the ShapeView's own override, then the default state
            // binding from getMissingKey, then a built-in default: white, opacity 1.0, aspect
            // ratio kept.
            if(canvasView.foregroundColour != null && !canvasView.foregroundColour.isEmpty()){
                foregroundColour = canvasView.foregroundColour;
            }else {
                foregroundColour = getMissingKey("foregroundColor", viewConfiguration);
                if(foregroundColour.equals("")){
                    foregroundColour = "#ffffff";
                }
            }

            String o;
            if(canvasView.foregroundOpacity != null && !canvasView.foregroundOpacity.isEmpty()){
                o = canvasView.foregroundOpacity;
            }else{
                o = getMissingKey("foregroundOpacity", viewConfiguration);
                if(o.equals("")){
                    o = "1.0";
                }
            }

            boolean keepAspectRatio;
            if(canvasView.keepAspectRatio != null){
                keepAspectRatio = canvasView.keepAspectRatio;
            }else{
                String keepAspectRatioString = getMissingKey("keepAspectRatio", viewConfiguration);
                if(keepAspectRatioString.equals("")){
                    keepAspectRatio = true;
                }else{
                    // parseBoolean gives true only for "true" in any letter case, so any other
                    // bound string draws an oval.
                    keepAspectRatio = Boolean.parseBoolean(keepAspectRatioString);
                }
            }


            Paint drawingColor = new Paint();
            drawingColor.setColor(Color.parseColor(foregroundColour));
            if (o != null && !o.isEmpty()) {
                double opacity = Double.parseDouble(o);
                // Opacity scales alpha and truncates, so 0.5 gives 127 and 1.0 gives 255. This
                // replaces any alpha given in the colour string.
                drawingColor.setAlpha((int) (255 * opacity));
            }

            if(keepAspectRatio) {
                // The radius is half the smaller side so the circle fits the box: 200x100 gives
                // radius 50 around (100, 50).
                radius = layoutConfiguration.position.width / 2.0F;

                if(layoutConfiguration.position.width / 2.0F > layoutConfiguration.position.height / 2.0F){
                    radius = layoutConfiguration.position.height / 2.0F;
                }
                canvas.drawCircle(cx, cy, radius, drawingColor);
            }else{
                width = layoutConfiguration.position.width;
                height = layoutConfiguration.position.height;
                // Without aspect ratio the oval stretches to fill the whole configured box from
                // the view's origin.
                RectF rectF = new RectF(0, 0, width, height);
                canvas.drawOval(rectF, drawingColor);

            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Draws a rounded rectangle over the canvas using only the view's ShapeView corner radius,
     * colour and opacity fields. Nothing is drawn unless both a non-zero radius and a colour are
     * set, so views that are not ShapeViews never draw here.
     */
    @SuppressLint("NewApi")
    protected void shapeChecker(String viewId, Canvas canvas, View viewTag){
        try {

            ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(viewId);
            if (viewConfiguration == null) {
                viewConfiguration = viewMaker.uniqueConfigurations.get(viewId);
            }

            float cornerRadius = 0;
            String backgroundColor = "";
            double opacity = 0.0;
            float shapeViewCornerRadius = 0;
            String shapeViewBackgroundColor = "";
            String shapeViewOpacity = "";

            if (viewTag instanceof ShapeView) {
                shapeViewCornerRadius = ((ShapeView) viewTag).cornerRadius;
                shapeViewBackgroundColor = ((ShapeView) viewTag).backgroundColour;
                shapeViewOpacity = ((ShapeView) viewTag).opacity;
            }

            //Check overriden
            if (shapeViewCornerRadius != 0) {
                cornerRadius = shapeViewCornerRadius;
            }
            if (shapeViewBackgroundColor != null && !shapeViewBackgroundColor.isEmpty()) {
                backgroundColor = shapeViewBackgroundColor;
            }
            if (shapeViewOpacity != null && !shapeViewOpacity.isEmpty()) {
                opacity = Double.parseDouble(shapeViewOpacity);
            }

            if (cornerRadius != 0 && backgroundColor != null && !backgroundColor.isEmpty()) {

                // Clearing the background keeps its square corners from being painted behind the
                // rounded shape on later draws. setBackground exists only from API 16, so older
                // versions use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < 16) {
                    viewTag.setBackgroundDrawable(null);
                } else {
                    viewTag.setBackground(null);
                }

                Paint drawingColor = new Paint();
                drawingColor.setColor(Color.parseColor(backgroundColor));
                // An opacity of 0.0 counts as unset, keeping the colour's own alpha. Any other
                // value replaces it, so 0.25 gives alpha 63.
                if (opacity != 0.0) {
                    drawingColor.setAlpha((int) (255 * opacity));
                }

                // The rectangle spans the canvas dimensions, unlike createCircle, which uses the
                // configured position.
                Rect shadowRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                RectF rectF = new RectF(shadowRect);
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, drawingColor);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Returns the binding for key from the "default" state of the current orientation. If that
     * orientation has no states or lacks the key, it falls back to the other orientation's
     * "default" state. It returns "" when neither has the key, or when anything throws, such as a
     * state map without a "default" entry, and callers read "" as "use the built-in default".
     * Example: in portrait, a foregroundColor bound only in landscape's default state is returned.
     */
    public String getMissingKey(String key, ViewConfiguration viewConfiguration) {
        String theValue = "";
        try {
            HashMap<String, State> viewStates=null;
            if(viewMaker.isPortrait) {
                viewStates = viewConfiguration.portraitStates;
            }else{
                viewStates = viewConfiguration.landscapeStates;
            }
            if(viewStates != null) {
                State defaultState = viewStates.get("default"); //Always is default

                if (defaultState.bindings.containsKey(key)) {
                    theValue = defaultState.bindings.get(key);
                } else {
                    HashMap<String, State> backupStateCollection; //Check in the other orientation
                    if(!viewMaker.isPortrait) {
                        backupStateCollection = viewConfiguration.portraitStates;
                    }else{
                        backupStateCollection = viewConfiguration.landscapeStates;
                    }
                    if (backupStateCollection != null) {
                        State backupDefaultState = backupStateCollection.get("default"); //Always is default
                        if (backupDefaultState.bindings.containsKey(key)) {
                            theValue = backupDefaultState.bindings.get(key);
                        }
                    }
                }
            }else{
                HashMap<String, State> backupStateCollection; //Check in the other orientation
                if(!viewMaker.isPortrait) {
                    backupStateCollection = viewConfiguration.portraitStates;
                }else{
                    backupStateCollection = viewConfiguration.landscapeStates;
                }
                if (backupStateCollection != null) {
                    State backupDefaultState = backupStateCollection.get("default"); //Always is default
                    if (backupDefaultState.bindings.containsKey(key)) {
                        theValue = backupDefaultState.bindings.get(key);
                    }
                }
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return theValue;
    }

    /**
     * True when the view's String tag starts with viewId, so id "title" matches both "title_2" and
     * "titleBar". A null tag gives false, while a non-String tag makes the cast throw, since
     * nothing here catches it.
     */
    public boolean sanityCheck(String viewId, View view){
        boolean isSanityChecked = false;
        String viewTag = (String) view.getTag();
        if(viewTag != null && viewTag.startsWith(viewId)){
            isSanityChecked = true;
        }
        return isSanityChecked;
    }

}
