/*
 * Builds the comments address from the article id before the page loads, then leaves the loading
 * itself to the parent class.
 */
package com.sollario.mustachetest.fragment.commenting;

import android.os.Bundle;
import android.text.TextUtils;

import com.sollario.mustachetest.R;

/**
 * Muut comments of an article: the Muut comments page (R.string.mustache_urls_commentingMuut) for
 * the article id given in the "articleId" argument.
 */
public class Fragment_MuutCommenting extends Fragment_Commenting {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle args = getArguments();
            if (args != null) {
                String articleId = args.getString("articleId");
                if (!TextUtils.isEmpty(articleId)) {
                    // Writing the URL into the arguments during onCreate puts it where the
                    // inherited loadUrl later reads ARGS_URL. For example, id 42 replaces every
                    // {ARTICLE_ID} in the template string. With no id, the arguments are left as
                    // given.
                    args.putString(ARGS_URL, getString(R.string.mustache_urls_commentingMuut).replace("{ARTICLE_ID}", articleId));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
