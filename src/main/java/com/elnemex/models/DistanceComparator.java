/*
 * Orders events featured first, then nearest first by distanceFromHere. Equal distances fall back
 * to CommonFunctions.confrontaDate, whose result is returned unchanged.
 */
package com.elnemex.models;

import com.elnemex.utility.CommonFunctions;

import java.util.Comparator;

/**
* Classe di confronto tra distanze
*/
public class DistanceComparator implements Comparator<Event>
{

    @Override
    public int compare(Event o1, Event o2) {
        int d=-1;
        if(o1.featured != o2.featured){
            d=o1.featured?-1:1;
        }else {
            if(o1.distanceFromHere>o2.distanceFromHere)
                d=1;
            else if(o1.distanceFromHere<o2.distanceFromHere)
                d=-1;
            else{
                // An unset distance of -1 sorts ahead of any computed one.
                d=CommonFunctions.confrontaDate(o1, o2);
            }
        }
        return d;
    }



    public DistanceComparator()
    {

    }


}
