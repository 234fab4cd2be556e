/*
 * Extends ViewMaker so that views are placed by a LayoutEngine rather than by fixed layout params.
 * As views are generated, handlePosition registers each one in the engine under its tag
 * identifier: as the root, a flow box, a shrink box or a plain component, with x, y, width and
 * height properties. It then applies the pixel rect the engine computes as RelativeLayout margins
 * and size. Image and text views with intrinsic sizes give the engine listeners to query, and
 * mCallbackListener, handed to those views, calls templateLoaded. That method resets the engine
 * and repositions components along the template's inverse reference tree. mFinishedListener lets
 * the engine paint a flow box's available boxes once that box's layouts complete.
 */
package com.sollario.infinity.components.viewmaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.Position;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.objectified.pslive.Box;
import com.sollario.infinity.components.objectified.pslive.PSLiveComponent;
import com.sollario.infinity.components.objectified.pslive.PSLiveFlowBoxSe;
import com.sollario.infinity.components.objectified.pslive.PSLivePosition;
import com.sollario.infinity.components.objectified.pslive.PSLiveTemplate;
import com.sollario.infinity.components.viewmaker.pslive.LayoutEngine;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.widgets.TypefaceTextView;
import com.sollario.infinity.widgets.pslive.PSLiveImageView;
import com.sollario.infinity.widgets.pslive.PSLiveTextView;

import java.util.ArrayList;
import java.util.Collection;

public class PSLiveViewMaker extends ViewMaker {

    /**
     * Holds each registered component keyed by its view tag; handlePosition feeds it and reads the
     * computed rect back from it.
     */
    public LayoutEngine mLayoutEngine = new LayoutEngine();
    /**
     * Identifiers already repositioned in the current templateLoaded pass. It is recreated for
     * each pass, so a component named by several lists is repositioned only once per pass.
     */
    protected ArrayList<String> handledComponents;
    /**
     * The engine calls this with the finished component's identifier as objects[0]. It acts only
     * when the view with that tag is a RelativeLayout and the component is a PSLiveFlowBoxSe.
     */
    protected Listeners.CallbackListener mFinishedListener = new Listeners.CallbackListener() {
        @Override
        public Object doCallback(Object... objects) {
            Object identifier = objects[0];
            View view = rootView.findViewWithTag(identifier);
            if (view instanceof RelativeLayout) {
                PSLiveComponent component = mLayoutEngine.allComponents.get(identifier);
                if (component instanceof PSLiveFlowBoxSe) {
                    Log.i("LayoutDebug", "Layouts completed for FlowBoxSE: " + identifier + ", informing engine");
                    PSLiveFlowBoxSe flowBoxSe = (PSLiveFlowBoxSe) component;

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    Log.d("LayoutDebug", "Params: " + params.leftMargin + ", " + params.topMargin + ", " + params.width + ", " + params.height);
                    // Bitmap.createBitmap throws on a zero or negative size, such as MATCH_PARENT
                    // or WRAP_CONTENT stored in params, so drawing is skipped in those cases.
                    if(params.width > 0 && params.height > 0) {
                        // Draw the flow box's available boxes as the view background
                        Bitmap b = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(b);
                        Paint spacePaint = new Paint();
                        spacePaint.setStyle(Paint.Style.FILL);
                        spacePaint.setColor(Color.WHITE);
                        c.drawRect(0, 0, params.width, params.height, spacePaint);
                        // After the white background is painted, the same paint is switched to a
                        // second colour for box fills, and strokePaint outlines each box in black.
                        spacePaint.setColor(Color.parseColor("#440099ff"));
                        Paint strokePaint = new Paint();
                        strokePaint.setStyle(Paint.Style.STROKE);
                        strokePaint.setStrokeWidth(1f);
                        strokePaint.setColor(Color.BLACK);
                        if(flowBoxSe.availableBoxes != null && flowBoxSe.availableBoxes.size() > 0) {
                            for (Box box : flowBoxSe.availableBoxes) {
                                c.drawRect(box.x, box.y, box.width, box.height, spacePaint);
                                c.drawRect(box.x, box.y, box.width, box.height, strokePaint);
                            }
                            // The background is replaced only when there are boxes to show;
                            // otherwise the bitmap is left unused.
                            BitmapDrawable drawBoxes = new BitmapDrawable(fragment.application.getResources(), b);
                            drawBoxes.setBounds(params.leftMargin, params.topMargin, params.width, params.height);
                            view.setBackgroundDrawable(drawBoxes);
                        }
                    }
                }
            }
            return null;
        }
    };
    /**
     * Set to the most recent PSLFlowBoxSE registered through handlePosition; a later one replaces
     * it.
     */
    public PSLiveFlowBoxSe flowBoxSe;
    /**
     * Built in the constructor because it calls templateLoaded on this instance.
     */
    protected Listeners.CallbackListener mCallbackListener;

    public PSLiveViewMaker(BasicFragment templateFragment, ViewGroup _rootView) {
        super(templateFragment, _rootView);
        // The engine receives mFinishedListener before any view is registered with it.
        mLayoutEngine.mFinishedListener = mFinishedListener;
        mCallbackListener = new Listeners.CallbackListener() {
            @Override
            public Object doCallback(Object... objects) {
                templateLoaded();
                return null;
            }
        };
    }

    @Override
    public void setScreenDensity(float _screenDensity) {
        super.setScreenDensity(_screenDensity);
        // Copies this view maker's screenDensity field into the engine after the superclass call,
        // so both work with the same density.
        mLayoutEngine.mScreenDensity = screenDensity;
    }

    @Override
    protected void handlePosition(View basicView, String type, LayoutConfiguration layoutConfiguration, View parent) {
        try {
            String identifier = (String) basicView.getTag();

            if (identifier.equals(template.rootIdentifier)) {
                mLayoutEngine.addRoot(identifier);
            } else {
                String parentIdentifier = (String) parent.getTag();
                // The component is registered here, before any of its position properties are
                // added below. Flow boxes get two values of 10 scaled by density, so 30 px at
                // density 3.
                if (type.equals("PSLFlowBox") || type.equals("PSLFlowBoxSE")) {
                    mLayoutEngine.addFlowBox(identifier, parentIdentifier, 10 * screenDensity, 10 * screenDensity, type);
                    if(type.equals("PSLFlowBoxSE"))
                        flowBoxSe = (PSLiveFlowBoxSe) mLayoutEngine.getOrCreateComponent(identifier, type);
                } else if (type.equals("PSLShrinkBox")) {
                    mLayoutEngine.addShrinkBox(identifier, parentIdentifier);
                } else {
                    mLayoutEngine.addComponent(identifier, parentIdentifier, type);
                }
            }

            PSLivePosition position = (PSLivePosition) layoutConfiguration.position;

            //X
            if (position.xType != null && position.xType.equals("constraint")) {
                mLayoutEngine.addPositionProperty(identifier, type, position.xType, "x", position.xConstraint);
            } else {
                mLayoutEngine.addPositionProperty(identifier, type, position.xType != null ? position.xType : "pixel", "x", position.x);
            }

            //Y
            if (position.yType != null && position.yType.equals("constraint")) {
                mLayoutEngine.addPositionProperty(identifier, type, position.yType, "y", position.yConstraint);
            } else {
                mLayoutEngine.addPositionProperty(identifier, type, position.yType != null ? position.yType : "pixel", "y", position.y);
            }

            //Width
            if (position.widthType == null) {
                mLayoutEngine.addPositionProperty(identifier, type, position.widthType != null ? position.widthType : "pixel", "width", position.width);
            } else if (position.widthType.equals("constraint")) {
                mLayoutEngine.addPositionProperty(identifier, type, position.widthType, "width", position.widthConstraint);
            } else if (position.widthType.equals("intrinsic")) {
                handleIntrinsic(basicView, identifier, type, position, true);
            } else {
                mLayoutEngine.addPositionProperty(identifier, type, position.widthType, "width", position.width);
            }

            //Height
            if (position.heightType == null) {
                mLayoutEngine.addPositionProperty(identifier, type, "pixel", "height", position.height);
            } else if (position.heightType.equals("constraint")) {
                mLayoutEngine.addPositionProperty(identifier, type, position.heightType, "height", position.heightConstraint);
            } else if (position.heightType.equals("intrinsic")) {
                handleIntrinsic(basicView, identifier, type, position, false);
            } else {
                mLayoutEngine.addPositionProperty(identifier, type, position.heightType, "height", position.height);
            }

            // The engine's float rect is rounded to whole pixels. For x=10.4, y=20.6, width=100.5
            // and height=50.2, this gives leftMargin 10, topMargin 21, width 101 and height 50.
            Position calculatedPosition = mLayoutEngine.getPixelRectForComponent(identifier);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(calculatedPosition.width), Math.round(calculatedPosition.height));
            params.leftMargin = Math.round(calculatedPosition.x);
            params.topMargin = Math.round(calculatedPosition.y);
            basicView.setLayoutParams(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    protected void handleIntrinsic(final View basicView, String identifier, String type, PSLivePosition position, final boolean isWidth) {
        try {
            if (!type.equals("PSLFlowBox") && !type.equals("PSLFlowBoxSE") && !type.equals("PSLShrinkBox")) {
                String constraint;
                if (isWidth)
                    constraint = "width";
                else
                    constraint = "height";
                String constraintType = isWidth ? position.widthType : position.heightType;
                if(type.equals("PSLImageView")){
                    final PSLiveImageView imageView = (PSLiveImageView) basicView;
                    imageView.isIntrinsicWidth = isWidth;
                    if(imageView.intrinsicListener == null) {
                        imageView.callbackListener = mCallbackListener;
                        imageView.intrinsicListener = new Listeners.CallbackListener() {
                            @Override
                            public Float doCallback(Object... objects) {
                                if (imageView != null && imageView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                                    if (params != null) {
                                       // The int is turned into a float by way of its string, so a
                                       // width of 120 becomes 120.0f.
                                       return isWidth ? Float.parseFloat(Integer.toString(params.width)) : Float.parseFloat(Integer.toString(params.height));
                                    }
                                }
                                return 0f;
                            }
                        };
                    }
                    mLayoutEngine.addPositionProperty(identifier, type, constraintType, constraint, imageView.intrinsicListener);
                }
                else if(type.equals("PSLTextView")){
                    final PSLiveTextView textView = (PSLiveTextView) basicView;
                    textView.isIntrinsicWidth = isWidth;
                    if(textView.intrinsicListener == null) {
                        textView.callbackListener = mCallbackListener;
                        textView.intrinsicListener = new Listeners.CallbackListener() {
                            @Override
                            public Object doCallback(Object... viewIdentifier) {
                                float toReturn = 0;
                                Object objToReturn = viewIdentifier[0];
                                if (objToReturn instanceof String){
                                    View view = rootView.findViewWithTag(objToReturn);
                                    if (view != null && view instanceof PSLiveTextView) {
                                        View innerView = ((PSLiveTextView) view).textView;
                                        if (innerView instanceof TypefaceTextView) {
                                            TypefaceTextView tv = (TypefaceTextView) innerView;
                                            // viewIdentifier[1] is the property asked for, 2 being
                                            // the width: the text's one-line width plus padding.
                                            if (viewIdentifier.length > 1 && Integer.valueOf(2).equals(viewIdentifier[1]))
                                                toReturn = (float) Math.ceil(Layout.getDesiredWidth(tv.getText(), tv.getPaint())) + tv.getCompoundPaddingLeft() + tv.getCompoundPaddingRight();
                                            else
                                                toReturn = tv.mCalculatedHeight;
                                        }
                                    }
                                }
                                return toReturn;
                            }
                        };
                    }
                    mLayoutEngine.addPositionProperty(identifier, type, constraintType, constraint, textView.intrinsicListener);
                }
                else
                    mLayoutEngine.addPositionProperty(identifier, type, constraintType, constraint, isWidth ? position.width : position.height);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void handleChildViews(String viewIdentifier, View basicView, ViewConfiguration viewConfiguration, FeedContent itemData, boolean makeNewEachTime, View viewParent) {
        try {
            if (viewConfiguration.childViews != null && viewConfiguration.childViews.size() > 0) {
                ViewGroup layoutView = (ViewGroup) basicView;
                if (layoutView != null && (viewConfiguration.type.equals("PSLScrollView") || viewConfiguration.type.equals("PSLScrollViewHorizontal"))) {
                    LinearLayout childContainer;
                    // Any child count other than one makes a new container and adds it; exactly
                    // one child is reused as the container and emptied first.
                    if (layoutView.getChildCount() != 1) {
                        childContainer = new LinearLayout(basicView.getContext());
                        // A vertical scroll container matches the parent's width and wraps its
                        // height; a horizontal one does the reverse.
                        if (viewConfiguration.type.equals("PSLScrollView"))
                            childContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        else
                            childContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        layoutView.addView(childContainer);
                    } else {
                        childContainer = (LinearLayout) layoutView.getChildAt(0);
                        if (childContainer.getChildCount() > 0)
                            childContainer.removeAllViews();
                    }

                    layoutView = childContainer;
                }
                View childView;
                ViewConfiguration childViewConfiguration;
                String childIdentifier;
                for (String pathTemplateIdentifier : viewConfiguration.childViews) {
                    childViewConfiguration = viewConfiguration.childTemplates.get(pathTemplateIdentifier);
                    if (childViewConfiguration != null) {
                        childIdentifier = childViewConfiguration.identifier;
                        if (viewIdentifier.contains("_"))
                            childIdentifier += viewIdentifier.substring(viewIdentifier.indexOf("_"));
                        childView = generateView(childIdentifier, childViewConfiguration, itemData, makeNewEachTime, layoutView);
                        if (childView != null && childView.getParent() == null) {
                            layoutView.addView(childView);
                        }
                    }
                }

                // Flow boxes go through handlePosition again, now that all their children have
                // been generated and attached.
                if (viewConfiguration.type.equals("PSLFlowBox") || viewConfiguration.type.equals("PSLFlowBoxSE")) {
                    handlePosition(basicView, viewConfiguration.type, isPortrait ? viewConfiguration.portraitConfiguration : viewConfiguration.landscapeConfiguration, viewParent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    protected void templateLoaded() {
        try {
            if (template != null) {
                PSLiveTemplate t = (PSLiveTemplate) template;
                if (t.mInverseReferenceTree != null && t.mInverseReferenceTree.size() > 0) {
                    mLayoutEngine.resetCalculations();
                    handledComponents = new ArrayList<String>();
                    Collection<ArrayList<String>> values = t.mInverseReferenceTree.values();
                    for (ArrayList<String> componentList : values) {
                        iterateComponentList(componentList);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works depth-first: each unhandled component is repositioned and marked, then the list stored
     * under its own identifier is walked before the loop moves on. With a tree {a: [b], b: [c]},
     * walking [b] repositions b and then c.
     */
    protected void iterateComponentList(ArrayList<String> componentList) {
        try {
            PSLiveTemplate t = (PSLiveTemplate) template;
            ArrayList<String> moreComponents;
            for (String componentIdentifier : componentList) {
                if (!handledComponents.contains(componentIdentifier)) {
                    repositionComponent(componentIdentifier);
                    // Marking the component before recursing stops a cycle in the tree from
                    // looping forever.
                    handledComponents.add(componentIdentifier);
                    moreComponents = t.mInverseReferenceTree.get(componentIdentifier);
                    if (moreComponents != null) {
                        iterateComponentList(moreComponents);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks the configuration up in viewConfigurations first, then in uniqueConfigurations. It
     * does nothing when neither has one or when rootView holds no view with that tag; otherwise it
     * uses the current orientation's layout and the view's actual parent.
     */
    protected void repositionComponent(String identifier) {
        try {
            ViewConfiguration viewConfiguration = viewConfigurations.get(identifier);
            if (viewConfiguration == null)
                viewConfiguration = uniqueConfigurations.get(identifier);

            if (viewConfiguration != null) {
                View view = rootView.findViewWithTag(identifier);
                if (view != null) {
                    LayoutConfiguration configuration = isPortrait ? viewConfiguration.portraitConfiguration : viewConfiguration.landscapeConfiguration;
                    handlePosition(view, viewConfiguration.type, configuration, (View) view.getParent());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
