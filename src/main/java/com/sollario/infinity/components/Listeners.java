/*
 * Declares callback interfaces as members of one holder class. Each nested interface is implicitly
 * static, so implementers write Listeners.TemplateListener and so on without an instance of
 * Listeners. None has default methods, so a concrete implementer must supply every method of the
 * interface it takes on. Results come back in app types: a Template, a map of Templates by name,
 * or a list of PS_Edition.
 */
package com.sollario.infinity.components;

import android.view.View;

import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.HashMap;

public class Listeners {

    /**
     * templateFailed carries no cause, so an implementer cannot tell one failure from another;
     * requestFont supplies both a name and a URL for the font.
     */
    public interface TemplateListener {
        public void requestFont(String fontName, String fontUrl);

        public void templateFailed();

        public void templateLoaded(Template currentTemplate);
    }

    public interface ViewChangeListener {
        public void onViewChanged();

        public void viewIsEmpty();

        public void onViewLoaded(View view);
    }

    public interface EditionChangeListener {
        public void cancelDownload(String editionGuid);

        public void deleteEdition(String editionGuid);

        public void deletePage(String editionGuid);

        public void downloadFinished(String editionGuid);

        public void downloadStarted(String editionGuid);

        public void pauseDownload(String editionGuid);

        /**
         * Every method here takes the edition's guid string, so one implementer can serve many
         * editions at once by keying its own state on that argument.
         */
        public void progressUpdate(String editionGuid, int percentComplete);

        public void resumeDownload(String editionGuid);
    }

    public interface ActivityRotationListener {

        void rotated(boolean isLandscapeNow);
    }

    public interface ReadyListener {
        public void viewsGenerated(View lastView);
    }

    public interface PassFailListener {
        public void failure();

        public void success();
    }

    public interface AccountListener {
        public void accountIdFound();
    }

    public interface UploadCompletionListener {
        /**
         * The parameter is a boxed Boolean, so an implementer that unboxes it to a boolean throws
         * NullPointerException if null is passed.
         */
        public void finished(Boolean success);

        public void uploadResponse(String filePath);
    }

    public interface ValueChangeListener {
        public void valueChanged(String key, String value);
    }

    public interface CreateTemplateListener {
        public void createTemplateReady();

        public void ready();

        /**
         * This has the same signature as TemplatesListener.templatesLoaded, so a class
         * implementing both interfaces satisfies both with one method.
         */
        void templatesLoaded(HashMap<String, Template> templatesFound);
    }

    public interface EditionsListener {
        void complete(ArrayList<PS_Edition> parsedEditions);

        void failed();
    }

    public interface RemakeListener {
        public void refresh();

        public void reload();
    }

    public interface TemplatesListener {
        public void templatesLoaded(HashMap<String, Template> templatesFound);

        public void errored();
    }

    public interface CallbackListener {
        /**
         * Arguments and result are plain Objects passed through varargs, so caller and implementer
         * must agree on count and types. A wrong cast fails at run time with ClassCastException,
         * and a call with no arguments passes an empty array.
         */
        Object doCallback(Object... params);
    }

    public interface MenuHiderCallback {
        public void callBack(int delay);
    }

    public interface SplashListener {
        public void dismiss();
    }

    public interface PaymentsListener {
        void paymentsReady();

        void paymentsFailed();
    }

    public interface EventBubbleListener {
        void popBubble();
    }

    public interface RootViewListener {
        public void setRootViewId(String rootViewId);
    }

    public interface UpdateSplashListener {
        public void updateSplashUrl(String splashUrlLandscape);

        public void updateInterval(int splashInterval);

        public void updateDismissFlag(boolean isDismissable);
    }
}
