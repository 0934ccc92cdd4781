/*
 * Holds one process-wide instance, created lazily with double-checked locking on a volatile field.
 * It keeps the contact manager passed to init.
 */
package unnamed;

public class ServiceManager {
	
	public volatile static ServiceManager instance=null;
	
	private ContactManagerImpl service;
	public static ServiceManager getInstance(){
		if(instance == null){
			synchronized (ServiceManager.class) {
				if(instance == null){
					instance = new ServiceManager();
				}
			}
		}
		return instance;
	}
	public void init(ContactManagerImpl service,String appKey){
		this.service = service;
	}
}
