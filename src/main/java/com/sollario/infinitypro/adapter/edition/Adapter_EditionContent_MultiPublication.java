package com.sollario.infinitypro.adapter.edition;

import android.text.TextUtils;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.readersdk.components.objects.EditionStub;

/**
 * Edition cards of the multi-publication screens, where each card can be a different
 * publication: the card is titled with the publication's name, the edition's name when it has
 * none.
 */
public class Adapter_EditionContent_MultiPublication extends Adapter_EditionContent_Basic {

    public Adapter_EditionContent_MultiPublication(InfinityProApplication _application) {
        super(_application);
    }

    @Override
    protected String setTitleText(EditionStub us) {
        String text = "";
        try {
            text = !TextUtils.isEmpty(us.mPubName) ? us.mPubName : us.mName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return text;
    }

    @Override
    protected int getLayout(int viewType) {
        return viewType == 1 ? R.layout.card_edition_multidownloading : R.layout.card_edition_multi;
    }
}
