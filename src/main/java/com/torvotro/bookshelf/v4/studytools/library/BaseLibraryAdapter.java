/*
 * Abstract RecyclerView adapter base that lets callers hand any concrete library adapter a fresh
 * item list through one method.
 */
package com.torvotro.bookshelf.v4.studytools.library;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseLibraryAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    public abstract void setNewData(CopyOnWriteArrayList<LibraryItem> dataList);
}
