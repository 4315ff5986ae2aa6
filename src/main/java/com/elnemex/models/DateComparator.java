/*
 * Orders events featured first, then by CommonFunctions.confrontaDate, and breaks date ties by the
 * smaller distanceFromHere.
 */
package com.elnemex.models;

import com.elnemex.utility.CommonFunctions;

import java.util.Comparator;

/**
* Classe di confronto tra date di eventi
*/
public class DateComparator implements Comparator<Event>
{
    @Override
    public int compare(Event o1, Event o2) {
        int d=-1;
        if(o1.featured != o2.featured){
            d=o1.featured?-1:1;
        }else {
            // A result of 1 or -1 is kept, 0 goes to the distance check, and any other value
            // counts as equal. With distances 200 and 500 the result is -1.
            d = CommonFunctions.confrontaDate(o1, o2);
            if(d==1)d=1;
            else if(d==-1);
            else  if(d==0){//sono uguali, tra i due e' piu vicino
                if(o1.distanceFromHere>o2.distanceFromHere)
                    d=1;
                else if(o1.distanceFromHere<o2.distanceFromHere)
                    d=-1;
                else
                    d=0;
            }
            else
                d=0;
        }
        return d;
    }

}
