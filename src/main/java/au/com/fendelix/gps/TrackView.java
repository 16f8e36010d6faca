package au.com.fendelix.gps;

public class TrackView  {

    public void checkFirstCrossing(
            Turnpoint vi, GpsLine line, boolean tfExtrapolate ) {
        
            Intersection X = new Intersection() ;
            if ( tfExtrapolate )
                X.calcTurnpointExtrapolate( vi, line ) ;
            else
                X.calcTurnpointInterpolate( vi, line ) ;
            if ( !vi.tfStart()
                && !vi.tfGoal()
                || X.tfIntersect1
                || X.tfIntersect2 ) {
            }
            if ( vi.tfCrossed() ) {
                // check for another crossing
                if (X.tfIntersect1) {
                    if (vi.msTimeFirstCrossing() > X.t1)
                        vi.setMsTimeFirstCrossing(X.t1);
                    if (vi.msTimeLastCrossing() < X.t1)
                        vi.setMsTimeLastCrossing(X.t1);
                }
                if (X.tfIntersect2) {
                    if (vi.msTimeFirstCrossing() > X.t2)
                        vi.setMsTimeFirstCrossing(X.t2);
                    if (vi.msTimeLastCrossing() < X.t2)
                        vi.setMsTimeLastCrossing(X.t2);
                }
                
            } else {
                // check for first crossing
                if ( X.tfIntersect1 ) {
                    vi.setTfCrossed( true ) ;
                    vi.setDblClosestDistance( 0.0 ) ;
                    vi.setMsTimeFirstCrossing(X.t1);
                    vi.setMsTimeLastCrossing(X.tfIntersect2 ? X.t2 : X.t1);
               } else if ( X.tfIntersect2 ) {
                    vi.setTfCrossed( true ) ;
                    vi.setDblClosestDistance( 0.0 ) ;
                    vi.setMsTimeFirstCrossing(X.t2);
                    vi.setMsTimeLastCrossing(X.t2);
               }
                if (X.tfIntersect1) ;
                if (X.tfIntersect2) ;
            }
        } 
        
    public void checkLaterCrossing(
            Turnpoint vi, GpsLine line, boolean tfExtrapolate ) {
            
        checkFirstCrossing( vi, line, tfExtrapolate ) ;
   
        }

}
