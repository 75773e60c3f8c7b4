/*
 * Creates JavaPOS service objects for entries whose serviceInstanceFactoryClass names this
 * factory, as the three-argument initialize in EpsPropertiesEditor sets. createInstance requires
 * serviceClass, deviceCategory, deviceBus and address on the entry, loads serviceClass by name,
 * instantiates it reflectively and gives it the entry. Missing properties and the three caught
 * reflection exceptions are logged through ActionLogger and answered with null.
 */
package mellavan;

import com.fenvilia.loader.ServiceInstanceFactory;
import com.fenvilia.services.CommonService;

import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class EpsServiceInstanceFactory extends ServiceInstanceFactory implements JposServiceInstanceFactory {

    @Override
    public JposServiceInstance createInstance(String name, JposEntry jposEntry) {
         if (!jposEntry.hasPropertyWithName("serviceClass") || !jposEntry.hasPropertyWithName("deviceCategory") || !jposEntry.hasPropertyWithName("deviceBus") || !jposEntry.hasPropertyWithName("address")) {
			 ActionLogger.AddError("123. Could not establish a connection to the corresponding JavaPOS Service.");
             return null;
         }
        try {
            // The class needs an accessible no-argument constructor, and the new object must be a
            // CommonService because it receives the entry before it is returned.
            JposServiceInstance jposServiceInstance = (JposServiceInstance)Class.forName((String)jposEntry.getPropertyValue("serviceClass")).newInstance();
            ((CommonService)jposServiceInstance).setJposEntry(jposEntry);
            return jposServiceInstance;
        }
        catch (InstantiationException instantiationException) {
			ActionLogger.AddError("120. "+instantiationException.getMessage());
            return null;
        }
        catch (IllegalAccessException illegalAccessException) {
			ActionLogger.AddError("121. "+illegalAccessException.getMessage());
            return null;
        }
        catch (ClassNotFoundException classNotFoundException) {
			ActionLogger.AddError("122. "+classNotFoundException.getMessage());
            return null;
        }
    }
}
