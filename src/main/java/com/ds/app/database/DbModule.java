/*
 * DbModule is a plain in-memory record of one module that exposes its fields through the EIModule
 * getters, and the cache sizes it with getCachedSize. getEnName fills the English name lazily from
 * the Chinese name on first read. Two instances are equal only when they have the same concrete
 * class and the same ID, and hashCode uses only ID so that it agrees with equals. compareTo orders
 * modules by index, with the larger index first.
 */
package com.ds.app.database;

import com.ds.app.inner.EIModule;
import com.ds.common.cache.CacheSizes;
import com.ds.common.cache.Cacheable;
import com.ds.common.logging.Log;
import com.ds.common.logging.LogFactory;
import com.ds.common.util.CnToSpell;
import com.ds.org.conf.OrgConstants;
import com.ds.server.eumus.ConfigCode;

import java.io.Serializable;

public class DbModule implements EIModule, Cacheable, Serializable,Comparable<EIModule> {
    protected static Log log = LogFactory.getLog(OrgConstants.CONFIG_KEY
	    .getType(), EIModule.class);

    /**
     * Defaults to OrgConstants.CONFIG_KEY and has no setter. In this class it is read only by
     * getCachedSize, which calls getType on it.
     */
    private ConfigCode configCode = OrgConstants.CONFIG_KEY;

    private String ID; // uid

    private String name;

    /**
     * Starts at 0 rather than null, because getCachedSize and compareTo call methods on it.
     * Callers of setIndex must keep it non-null.
     */
    private Integer index = 0;

    private String url;

    private String enName;

    private String icon;

    private String thumb;

    /**
     * Defaults to 1. setEnabled takes a primitive int, so the field cannot become null through it,
     * and getCachedSize can call toString safely.
     */
    private Integer enabled = 1;

    private Integer needRight = 0;

    public Integer ifSSO;

    public String ssoId;

    public Integer moduleType;

    public String memo;
    
    public String serviceId;
    
    public String serviceClass;
    
    public Integer serviceType;
    
    public Integer serviceNumber; 
    
    public Integer feeType;  

    public Integer feeValue;

    
    public String serviceProvider;


    
    
    public Integer serviceState; 
    
    public Integer serviceLowConSumPtion;

    /**
     * Package-private, so only code in com.ds.app.database can create instances. The fields are
     * then filled through the setters.
     */
    DbModule() {

    }

    @Override
    public Integer getEnabled() {
	return enabled;
    }

    @Override
    public String getID() {
	return ID;
    }

    @Override
    public Integer getIndex() {
	return index;
    }

    public void setIndex(Integer index) {
	this.index = index;
    }

    @Override
    public String getName() {
	return name;
    }

    @Override
    public String getEnName() {
	// Computed once from the current name and stored in the field. A later setName does not change
	// the returned value unless setEnName(null) clears it first.
	if (enName == null)
	    enName = CnToSpell.getFullSpell(this.getName());
	return enName;
    }

    public void setEnName(String enName) {
	this.enName = enName;
    }

    public void setEnabled(int enabled) {
	this.enabled = enabled;
    }

    public void setID(String id) {
	ID = id;
    }

    public void setName(String name) {
	this.name = name;
    }

    /**
     * Adds up estimated sizes of the identifying and display fields. index, enabled, ifSSO and
     * moduleType are measured as their decimal strings, with null passed when ifSSO or moduleType
     * is unset. url, enName and the service and fee fields are not counted.
     */
    public int getCachedSize() {
	int size = 0;
	size += CacheSizes.sizeOfString(ID);
	size += CacheSizes.sizeOfString(name);
	size += CacheSizes.sizeOfString(configCode.getType());
	size += CacheSizes.sizeOfString(icon);
	size += CacheSizes.sizeOfObject(thumb);
	size += CacheSizes.sizeOfString(index.toString());
	size += CacheSizes.sizeOfString(enabled.toString());
	size += CacheSizes.sizeOfObject(needRight);
	size += CacheSizes.sizeOfString(ifSSO == null ? null : ifSSO.toString());
	size += CacheSizes.sizeOfString(ssoId);
	size += CacheSizes.sizeOfString(moduleType == null ? null : moduleType.toString());
	size += CacheSizes.sizeOfString(memo);
	return size;
    }

    @Override
    public String getUrl() {
	return url;
    }

    public void setUrl(String url) {
	this.url = url;
    }

    @Override
    public int hashCode() {
	// Only ID contributes, matching equals. A module with a null ID hashes to 31 * 1 + 0 = 31.
	final int PRIME = 31;
	int result = 1;
	result = PRIME * result + ((ID == null) ? 0 : ID.hashCode());
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	// Requires exactly the same class, so another EIModule implementation with an equal ID is not
	// equal to this one.
	if (getClass() != obj.getClass())
	    return false;
	// The cast is safe because the class check above passed. The ID is read through the getter of
	// the other instance.
	final EIModule other = (EIModule) obj;
	if (ID == null) {
	    if (other.getID() != null)
		return false;
	} else if (!ID.equals(other.getID()))
	    return false;
	return true;
    }

    /**
     * @return the needRight
     */
    @Override
    public Integer getNeedRight() {
	return needRight;
    }

    /**
     * @param needRight
     *                the needRight to set
     */
    public void setNeedRight(int needRight) {
	// Autoboxes the int, so needRight stays non-null.
	this.needRight = needRight;
    }

    /**
     * @return the icon
     */
    @Override
    public String getIcon() {
	return icon;
    }

    /**
     * @param icon
     *                the icon to set
     */
    public void setIcon(String icon) {
	this.icon = icon;
    }

    /**
     * @return the thumb
     */
    public String getThumb() {
	return thumb;
    }

    /**
     * @param thumb
     *                the thumb to set
     */
    public void setThumb(String thumb) {
	this.thumb = thumb;
    }

    /**
     * @return the ssoId
     */
    public String getSsoId() {
	return ssoId;
    }

    /**
     * @param ssoId
     *                the ssoId to set
     */
    public void setSsoId(String ssoId) {
	this.ssoId = ssoId;
    }

    /**
     * @return the ifSSO
     */
    public Integer getIfSSO() {
	return ifSSO;
    }

    /**
     * @return the moduleType
     */
    public Integer getModuleType() {
	return moduleType;
    }

    /**
     * @param ifSSO
     *                the ifSSO to set
     */
    public void setIfSSO(Integer ifSSO) {
	this.ifSSO = ifSSO;
    }

    /**
     * @param moduleType
     *                the moduleType to set
     */
    public void setModuleType(Integer moduleType) {
	this.moduleType = moduleType;
    }

    /**
     * @return the memo
     */
    public String getMemo() {
	return memo;
    }

    /**
     * @param memo
     *                the memo to set
     */
    public void setMemo(String memo) {
	this.memo = memo;
    }

    /**
     * Passes the arguments in reverse order. With this.index = 5 and o.index = 2,
     * Integer.compare(2, 5) returns -1, so this module sorts ahead. Both indexes must be non-null,
     * because intValue is called on each.
     */
    @Override
    public int compareTo(EIModule o) {
	// The larger index sorts first.
	return Integer.compare(o.getIndex().intValue(), this.getIndex().intValue());
    }

    @Override
    public Integer getFeeType() {
        return feeType;
    }

    /**
     * Fee and service fields have no defaults and may be null. getCachedSize does not count them.
     */
    public void setFeeType(Integer feeType) {
        this.feeType = feeType;
    }

    @Override
    public Integer getFeeValue() {
        return feeValue;
    }

    public void setFeeValue(Integer feeValue) {
        this.feeValue = feeValue;
    }

    @Override
    public String getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(String serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public Integer getServiceLowConSumPtion() {
        return serviceLowConSumPtion;
    }

    public void setServiceLowConSumPtion(Integer serviceLowConSumPtion) {
        this.serviceLowConSumPtion = serviceLowConSumPtion;
    }

    @Override
    public Integer getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(Integer serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    @Override
    public String getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public Integer getServiceState() {
        return serviceState;
    }

    /**
     * Stores the value as given. Nothing in this class reads serviceState except its getter.
     */
    public void setServiceState(Integer serviceState) {
        this.serviceState = serviceState;
    }

    @Override
    public Integer getServiceType() {
        return serviceType;
    }

    public void setServiceType(Integer serviceType) {
        this.serviceType = serviceType;
    }

}
