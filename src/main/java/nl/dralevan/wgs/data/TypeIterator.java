package nl.dralevan.wgs.data;

import java.util.NoSuchElementException;

/** Used to get values of a certain type.
 */
public class TypeIterator {
    private StorableData[] data;
    private int[] filter;
    private int currentPosition, newPosition; // positions in data array
    private int maxPosition;
// end of instance  variables
    
//------------------------------------------------------------------------------------------------------
    /** Creates a new TypeIterator.
     * @param data: contents to parse
     */
    public TypeIterator( StorableData[] data ) {
        // Passing a null filter means every element is returned, including null elements of the
        // array.
        this(data, null);
    }
    
//------------------------------------------------------------------------------------------------------
    /** Creates a new TypeIterator.
     * @param data: array of StorableData to iterate through
     * @param filter: optional array of data types to filter on. if null, all data is returned
     */
    public TypeIterator( StorableData[] data, int[] filter) {
        this.data = data;
        this.filter = filter;
        currentPosition = 0;
        newPosition = -1;
        // Reads data.length here, so a null array throws in the constructor and the null check in
        // hasMoreData is never reached that way.
        maxPosition = data.length;
        
    }

//------------------------------------------------------------------------------------------------------
    /** Looks for following data
     * @return true if there is more data
     */
    public boolean hasMoreData() {

        if ( data == null )
            return false;
        // The found position is cached in newPosition so the following nextData does not search
        // again.
        newPosition = findNext(currentPosition);
        return ( newPosition < maxPosition );
    }

//------------------------------------------------------------------------------------------------------
    /** moves to next StorableData index
     * @param from: index to proceed
     * @return new index in data
     */
   private int findNext(int from) {
        int position = from;
        while ( position < maxPosition ) {
            if ( passesFilter(data[position]) )
                return position;
            position++;
        }
        // Returns maxPosition when nothing further passes the filter, which callers treat as "no
        // more data".
        return position;
    }
    
//------------------------------------------------------------------------------------------------------
    private boolean passesFilter(StorableData data) {
        if ( filter == null ) // no filter: all data passes;
            return true;
        // Null elements only pass when there is no filter, so with a filter they are skipped and
        // without one they are returned as null.
        if ( data == null )
            return false;
        int type = data.getType();
        for( int index = 0; index < filter.length; index++ ) {
            if( filter[index]== type )
                return true;
        }
        return false;
        
    }

//------------------------------------------------------------------------------------------------------
    /** Iterate in array and returns StorableData
     * @return the next appropriate StorableData
     */
    public StorableData nextData() {
        // Reuses the position found by hasMoreData when one is cached; otherwise nextData works on
        // its own without a prior hasMoreData call.
        currentPosition = (( newPosition >= 0 ) ? newPosition: findNext(currentPosition) );
        // The cache is cleared so a second nextData without hasMoreData searches again from the
        // advanced position.
        newPosition = -1;
        if ( currentPosition >= maxPosition )
            throw new NoSuchElementException();
        return data[currentPosition++];

    }

}
