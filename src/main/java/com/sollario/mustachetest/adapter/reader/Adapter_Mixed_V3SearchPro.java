/*
 * Adds no behaviour to the inherited V3 search adapter and only passes the search results and
 * context to the parent constructor.
 */
package com.sollario.mustachetest.adapter.reader;

import android.content.Context;

import com.sollario.infinitypro.adapter.reader.Adapter_V3SearchPro;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;

import java.util.ArrayList;

public class Adapter_Mixed_V3SearchPro extends Adapter_V3SearchPro{
    public Adapter_Mixed_V3SearchPro(ArrayList<PS_SearchResult> results, Context context){
        super(results, context);
    }
}
