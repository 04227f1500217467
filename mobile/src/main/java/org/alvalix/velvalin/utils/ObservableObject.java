/*
 * Observable base that sets the changed flag before notifying, since notifyObservers otherwise
 * notifies nobody.
 */
package org.alvalix.velvalin.utils;

import java.util.Observable;

public abstract class ObservableObject extends Observable {
	protected void setChangedAndNotifyObservers(Object data){
        super.setChanged();
        super.notifyObservers(data);
	}
}
