package com.torvotro.bookshelf.documents.ebooks;

import java.util.ArrayList;

/**
 * Implements an array based history stack. == a boolean tells if you can do an operation based on the list size and the current position
 */
public class EBookHistoryStack {
    private ArrayList<String> mBLRArray;
    /**
     * Ranges from 0 to size; size means one past the last entry, which is where an add appends.
     */
    private int mCurrentPosition;

    public EBookHistoryStack(){
        mBLRArray = new ArrayList<>();
        mCurrentPosition = 0;
    }

    // adds a BLR at the current history position
    public void addBLRToHistory(String BLR){
        //Check if we need to set it as current or we need to truncate the array
        if (mCurrentPosition >= mBLRArray.size()){
            mBLRArray.add(BLR);
            mCurrentPosition = mBLRArray.size();
        }else {
            //override the BLR from the current position
            mBLRArray.set(mCurrentPosition, BLR);
            //truncate the array from the next position
            while (mCurrentPosition + 1 < mBLRArray.size()){
                // Drops every entry after the overwritten slot, so forward history is lost. For
                // example, [A,B,C] at position 1 plus D gives [A,D] at position 2.
                mBLRArray.remove(mBLRArray.size()-1);
            }
            //increment the position to reflect the new position
            mCurrentPosition ++;
        }
    }

    public boolean canGoBack(){
        return mCurrentPosition > 0;
    }

    public boolean canGoForward(){
        // Right after an add the position equals size, so this is false until goBack is used.
        return mCurrentPosition < (mBLRArray.size() -1);
    }

    public String goBack(){
        if (mCurrentPosition <= 0){
            return null;
        }
        --mCurrentPosition;
        return mBLRArray.get(mCurrentPosition);
    }

    public String goForward(){
        if (mCurrentPosition >= (mBLRArray.size() -1)){
            return null;
        }
        ++mCurrentPosition;
        return mBLRArray.get(mCurrentPosition);
    }

    public void clear(){
        mBLRArray.clear();
        mCurrentPosition = 0;
    }

    public String getCurrentHistoryBLR(){
        // Returns null when the position is one past the end, which is the normal state after an
        // add.
        if((mCurrentPosition) <= (mBLRArray.size() -1)) {
            return mBLRArray.get(mCurrentPosition);
        }else{
            return null;
        }
    }

    public int getCurrentPosition(){
        return mCurrentPosition;
    }

    public void setCurrentPosition(int pos){
        // Out-of-range values are ignored, so size itself can't be set here even though an add
        // produces it.
        if (pos >= 0 && pos < mBLRArray.size()) {
            mCurrentPosition = pos;
        }
    }
}
