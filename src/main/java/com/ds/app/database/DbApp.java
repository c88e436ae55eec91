/*
 * DbApp models one node in a tree of apps, holding its scalar fields and several lists of ids:
 * children, modules, persons, orgs, disabled persons and roles. Each list getter first runs a
 * prepare method, which calls the matching DBAppDataBaseManager loader only while that list's
 * _is_initialized flag is false. The flag changes only through its setter. Id lists become objects
 * through AppCacheManager for apps and modules, or through OrgManager for persons, orgs and roles,
 * and any id whose lookup fails is dropped without notice. The recursive child and module id lists
 * are built once and kept in fields, and getAllRightPerson merges role, org and direct members,
 * then removes disabled persons.
 */
package com.ds.app.database;

import com.ds.app.App;
import com.ds.app.AppCacheManager;
import com.ds.app.AppNotFoundException;
import com.ds.app.Module;
import com.ds.app.ModuleNotFoundException;
import com.ds.common.cache.CacheSizes;
import com.ds.common.cache.Cacheable;
import com.ds.common.logging.Log;
import com.ds.common.logging.LogFactory;
import com.ds.org.Org;
import com.ds.org.OrgManager;
import com.ds.org.OrgNotFoundException;
import com.ds.org.Person;
import com.ds.org.PersonNotFoundException;
import com.ds.org.Role;
import com.ds.org.RoleNotFoundException;
import com.ds.org.conf.OrgConfig;
import com.ds.org.conf.OrgConstants;
import com.ds.server.OrgManagerFactory;
import com.ds.server.eumus.ConfigCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DbApp implements App, Cacheable, Serializable, Comparable<App> {
	protected static Log log = LogFactory.getLog(OrgConstants.CONFIG_KEY.getType(), DbApp.class);
	/**
	 * Key for the config, the manager and every AppCacheManager lookup; the constructor replaces
	 * null with OrgConstants.CONFIG_KEY.
	 */
	private ConfigCode configCode;
	private String ID;
	/**
	 * Starts at 0 but setIndex accepts null, so compareTo and getCachedSize both check for null.
	 */
	private Integer index = 0;
	private String name;
	private String enName;
	private String icon;
	private String parentId;
	
	/**
	 * Read by prepareModules; while it stays false, every module getter calls loadModules again.
	 */
	public boolean moduleIdList_is_initialized;
	
	boolean childIdList_is_initialized;
	
	/**
	 * Raw list of child app ids; null until addChild or setChildIdList, and while null the getters
	 * return a new empty list instead of this field.
	 */
	private List childIdList;
	
	/**
	 * Filled once by getChildIdsRecursivelyList; addChild and setChildIdList leave it as it is, so
	 * only setRecursiveChildIdList replaces it.
	 */
	private List recursiveChildIdList;
	
	

	private List moduleIdList;
	
	private List recursiveModuleIdList;
		
	private Integer tier;
	private String brief;
	
	private boolean appIdList_is_initialized; 
	private Object appIdList;
	

	
	private List<String> personIdList;
	boolean personIdList_is_initialized;
	
	private List<String> orgIdList;
	boolean orgIdList_is_initialized;
	
	
	private List<String> disablePersonIdList;
	boolean disablePersonIdList_is_initialized;
	
	private List<String> roleIdList;//角色ID列表
	
	boolean roleIdList_is_initialized;

	/**
	 * Fetches the config for this configCode on each call; the gated prepare methods use it to
	 * check feature switches.
	 */
	private OrgConfig getConfig(){
		return OrgConfig.getInstance(this.configCode);
	}
	
	private DBAppDataBaseManager dbAppManager;
	
	
	/**
	 * The null fallback runs before both the manager lookup and the field assignment, so both use
	 * the same code.
	 */
	DbApp(ConfigCode configCode) {
		if(configCode== null){
			configCode = OrgConstants.CONFIG_KEY;
		}
		
		this.dbAppManager = DBAppDataBaseManager
				.getInstance(configCode);		
	
		
		this.configCode = configCode;
	}
	
	@Override
	public String getID() {
		return ID;
	}
	
	@Override
	public String getBrief() {
		return brief;
	}
	
	/**
	 * Returns the live field, so a caller's changes alter this object's state; changes to the
	 * empty list returned for null are lost.
	 */
	public List<String> getChildIdList(){
		prepareChildren();
		if (childIdList == null)
			return new ArrayList();
		return childIdList;
	}

	@Override
	public List<App> getChildrenList() {
		prepareChildren();
		if (childIdList == null)
			return new ArrayList();
		List<App> childList = new ArrayList();
		AppCacheManager cacheManager = AppCacheManager.getInstance(this.configCode);
		int n = childIdList.size();
		for (int i = 0; i < n; i++)
			try {
				childList.add(cacheManager.getAppByID((String) childIdList.get(i)));
			} catch (AppNotFoundException e) {
				
			}
		return childList;
	}

	/**
	 * Pre-order walk in which each child id is followed by all of its descendants' ids. Example:
	 * children A and B, where A has A1, give [A, A1, B]. A child that fails lookup is left out
	 * along with its subtree. An empty result is cached too and never rebuilt.
	 */
	public List<String> getChildIdsRecursivelyList(){
		
		if(this.recursiveChildIdList == null){
			this.recursiveChildIdList = new ArrayList();
			List<App> appList= getChildrenList();
			for(int i=0;i<appList.size();i++){
				this.recursiveChildIdList.add(appList.get(i).getID());
				List<App>  descendantList = appList.get(i).getChildrenRecursivelyList();
				for(int j=0;j<descendantList.size();j++){
					this.recursiveChildIdList.add(descendantList.get(j).getID());
				}
			}
		}
		return this.recursiveChildIdList;
	}

	@Override
	public List<App> getChildrenRecursivelyList() {
		// Makes sure the cached id list exists, then resolves each id again, dropping any that are
		// no longer in the cache.
		if(this.recursiveChildIdList ==null){
			this.getChildIdsRecursivelyList();
		}
		List<App> childList = new ArrayList();
		AppCacheManager cacheManager = AppCacheManager.getInstance(this.configCode);
		int n = this.recursiveChildIdList.size();
		for (int i = 0; i < n; i++)
			try {
				childList.add(cacheManager.getAppByID((String) this.recursiveChildIdList.get(i)));
			} catch (AppNotFoundException e) {
				
			}
		return childList;

	}

	/**
	 * Same contract as getChildIdList: live list, or a throwaway empty one when nothing is loaded.
	 */
	public List<String> getModuleIdList() {
		prepareModules();
		if (this.moduleIdList == null)
			return new ArrayList();
		return this.moduleIdList;
	}

	@Override
	public List<Module> getModuleList() {
		prepareModules();
		List<Module> moduleList = new ArrayList();
		if (this.moduleIdList == null)
			return moduleList;
		AppCacheManager cacheManager = AppCacheManager.getInstance(this.configCode);
		int n = this.moduleIdList.size();
		for (int i = 0; i < n; i++)
			try {
				moduleList.add(cacheManager.getModuleByID((String) this.moduleIdList.get(i)));
			} catch (ModuleNotFoundException e) {
				
			}
		return moduleList;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public App getParent() {
		try {
			return AppCacheManager.getInstance(this.configCode).getAppByID(this.parentId);
		} catch (AppNotFoundException ex) {
		}
		return null;
	}
	

	@Override
	public List<App> getAllParent() {
		List<App> result = new ArrayList();
		App parent = getParent();
		if(parent!=null){
			result.add(parent);
		}
		App p;
		for(; parent!=null; parent = p){
			p = parent.getParent();
			if(p!=null){
				result.add(p);
			}
		}
		return result;
	}

	@Override
	public String getParentId() {
		return this.parentId;
	}

	/**
	 * The LinkedHashSet drops duplicates and keeps first-seen order: this app's modules first,
	 * then those of each descendant in pre-order. Example: own [m1, m2] and a child with [m2, m3]
	 * give [m1, m2, m3]. Each descendant adds only its own modules, since every descendant is
	 * visited.
	 */
	public List<String> getModuleIdListRecursively() {
		if (this.recursiveModuleIdList == null) {
			Set modulesIdSet = new LinkedHashSet();
			List<String> moduleIdList = getModuleIdList();
			for (int i = 0; i < moduleIdList.size(); i++) {
				modulesIdSet.add(moduleIdList.get(i));
			}
			List<App> appList = getChildrenRecursivelyList();
			for (int i = 0; i < appList.size(); i++) {
				App app = appList.get(i);

				List<Module> moduleList = app.getModuleList();
				for (Module module : moduleList) {
					modulesIdSet.add(module.getID());
				}

			}
			this.recursiveModuleIdList = new ArrayList(modulesIdSet);
		}
		return this.recursiveModuleIdList;
	}

	@Override
	public List<Module> getModuleListRecursively() {
		if (this.recursiveModuleIdList == null) {
			getModuleIdListRecursively();
		}
		List<Module> moduleList = new ArrayList();
		AppCacheManager cacheManager = AppCacheManager.getInstance(this.configCode);
		int n = this.recursiveModuleIdList.size();
		for (int i = 0; i < n; i++)
			try {
				moduleList.add(cacheManager.getModuleByID((String) this.recursiveModuleIdList.get(i)));
			} catch (ModuleNotFoundException e) {
			}
		return moduleList;
	}

	/**
	 * Creates the list on first use and appends without checking for duplicates; the other add
	 * methods below work the same way.
	 */
	public void addRole(String roleID) {
		if (this.roleIdList == null) {
			this.roleIdList = new java.util.ArrayList();
		}
		this.roleIdList.add(roleID);
	}

	public void addPerson(String personID) {
		if (this.personIdList == null) {
			this.personIdList = new java.util.ArrayList();
		}
		this.personIdList.add(personID);
	}

	public void addOrg(String orgID) {
		if (this.orgIdList == null) {
			this.orgIdList = new java.util.ArrayList();
		}
		this.orgIdList.add(orgID);
	}

	public void addDisablePerson(String personID) {
		if (this.disablePersonIdList == null) {
			this.disablePersonIdList = new java.util.ArrayList();
		}
		this.disablePersonIdList.add(personID);
	}

	public void addChild(String childID) {
		if (this.childIdList == null) {
			this.childIdList = new java.util.ArrayList();
		}
		this.childIdList.add(childID);
	}

	public void addModule(String moduleID) {
		if (this.moduleIdList == null) {
			this.moduleIdList = new java.util.ArrayList();
		}
		this.moduleIdList.add(moduleID);
	}

	/**
	 * Only the flag decides, so the loader runs on every call until the flag is set true.
	 */
	private void prepareChildren() {
		if (!this.childIdList_is_initialized) {
			this.dbAppManager.loadChildren(this);
		}
	}

	private void prepareModules() {
		if (!this.moduleIdList_is_initialized) {
			this.dbAppManager.loadModules(this);
		}
	}

	private void preparePersons() {
		if (!this.personIdList_is_initialized) {
			this.dbAppManager.loadPersons(this);
		}
	}

	private void prepareOrgs() {
		if (!this.orgIdList_is_initialized) {
			this.dbAppManager.loadOrgs(this);
		}
	}

	/**
	 * Gated by the person-duty setting; when it is off, nothing is loaded and the disabled list
	 * stays as it is, usually null, giving empty results.
	 */
	private void prepareDisablePersons() {
		if (!this.disablePersonIdList_is_initialized && getConfig().isSupportPersonDuty()) {
			this.dbAppManager.loadDisablePersons(this);
		}
	}

	/**
	 * Needs both a false flag and position support; the gate uses appIdList_is_initialized.
	 */
	private void preparePositions() {
		if (!this.appIdList_is_initialized && getConfig().isSupportPersonPosition()) {
			this.dbAppManager.loadPositions(this);
		}
	}

	private void prepareRoles() {
		// Gated by role support; with it off, roleIdList holds only what addRole or setRoleIdList
		// put there.
		if (!this.roleIdList_is_initialized && getConfig().isSupportPersonRole()) {
			this.dbAppManager.loadRoles(this);
		}
	}

	/**
	 * Uses the factory's OrgManager, which takes no configCode; disabled ids that match no person
	 * are skipped.
	 */
	public List<Person> getDisablePersonList() {
		prepareDisablePersons();
		if (this.disablePersonIdList == null) {
			return new java.util.ArrayList();
		}
		List<Person> personList = new java.util.ArrayList();
		OrgManager orgManager = OrgManagerFactory.getOrgManager();

		int n = this.disablePersonIdList.size();
		for (int i = 0; i < n; i++) {
			try {
				personList.add(orgManager.getPersonByID(this.disablePersonIdList.get(i)));
			} catch (PersonNotFoundException e) {
			}
		}
		return personList;
	}

	/**
	 * Directly assigned persons only; ids that match no person are skipped.
	 */
	public List<Person> getPersonList() {
		preparePersons();
		if (this.personIdList == null) {
			return new java.util.ArrayList();
		}
		List<Person> personList = new java.util.ArrayList();
		OrgManager orgManager = OrgManagerFactory.getOrgManager();

		int n = this.personIdList.size();
		for (int i = 0; i < n; i++) {
			try {
				personList.add(orgManager.getPersonByID(this.personIdList.get(i)));
			} catch (PersonNotFoundException e) {
			}
		}
		return personList;
	}

	public List<Org> getOrgList() {
		// Orgs that OrgManager cannot find are left out of the result.
		prepareOrgs();
		if (this.orgIdList == null) {
			return new java.util.ArrayList();
		}
		List<Org> orgList = new java.util.ArrayList();
		OrgManager orgManager = OrgManagerFactory.getOrgManager();
		int n = this.orgIdList.size();
		for (int i = 0; i < n; i++) {
			try {
				orgList.add(orgManager.getOrgByID(this.orgIdList.get(i)));
			} catch (OrgNotFoundException e) {
			}
		}
		return orgList;
	}

	public List<String> getOrgIdList() {
		prepareOrgs();
		if (this.orgIdList == null) {
			return new java.util.ArrayList();
		}
		return this.orgIdList;
	}

	/**
	 * Live list once loaded, a new empty list otherwise.
	 */
	public List<String> getRoleIdList() {
		prepareRoles();
		if (this.roleIdList == null) {
			return new java.util.ArrayList();
		}
		return this.roleIdList;
	}

	/**
	 * Built as a raw list; roles missing from OrgManager are skipped.
	 */
	public List<Role> getRoleList() {
		prepareRoles();
		if (this.roleIdList == null) {
			return new java.util.ArrayList();
		}
		List personRoleList = new java.util.ArrayList();
		OrgManager orgManager = OrgManagerFactory.getOrgManager();
		int n = this.roleIdList.size();
		for (int i = 0; i < n; i++) {
			try {
				personRoleList.add(orgManager.getRoleByID(this.roleIdList.get(i)));
			} catch (RoleNotFoundException e) {
			}
		}
		return personRoleList;
	}

	/**
	 * Union of each role's members, then each org's members including its sub-orgs. List.contains
	 * removes duplicates by equals and keeps first-seen order, at quadratic cost in the person
	 * count.
	 */
	public List<Person> getRightPersonList() {
		List<Person> personList = new java.util.ArrayList();
		List<Role> roleList = getRoleList();
		for (int k = 0; k < roleList.size(); k++) {
			Role role = roleList.get(k);
			List<Person> dpersonList = role.getPersonList();
			for (int i = 0; i < dpersonList.size(); i++) {
				Person person = dpersonList.get(i);
				if (!personList.contains(person)) {
					personList.add(person);
				}
			}
		}
		List<Org> orgList = getOrgList();
		for (int k = 0; k < orgList.size(); k++) {
			Org org = orgList.get(k);
			List<Person> dpersonList = org.getPersonListRecursively();
			for (int i = 0; i < dpersonList.size(); i++) {
				Person person = dpersonList.get(i);
				if (!personList.contains(person)) {
					personList.add(person);
				}
			}
		}
		return personList;
	}

	/**
	 * Order matters: role and org persons first, then direct persons, then disabled persons are
	 * removed, so being disabled wins over every grant. Example: roles give P1 and P2, direct
	 * gives P3, disabled is P2, result [P1, P3]. Because the list holds no duplicates, one remove
	 * clears a person fully.
	 */
	public List<Person> getAllRightPerson() {
		List<Person> personList = new java.util.ArrayList();
		List<Person> rightPersonList = getRightPersonList();
		List<Person> addPersonList = getPersonList();
		List<Person> disablePerson = getDisablePersonList();
		for (int k = 0; k < rightPersonList.size(); k++) {
			Person person = rightPersonList.get(k);
			if (!personList.contains(person)) {
				personList.add(person);
			}
		}
		for (int k = 0; k < addPersonList.size(); k++) {
			Person person = addPersonList.get(k);
			if (!personList.contains(person)) {
				personList.add(person);
			}
		}
		for (int k = 0; k < disablePerson.size(); k++) {
			Person person = disablePerson.get(k);
			if (personList.contains(person)) {
				personList.remove(person);
			}
		}
		return personList;
	}

	/**
	 * Unboxes tier, so tier must be set first; a null tier throws NullPointerException.
	 */
	@Override
	public int getTier() {
		return tier;
	}

	public void setTier(int tier) {
		this.tier = tier;
	}

	
	public void setBrief(String brief) {
		this.brief = brief;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * Adds up estimated sizes of the strings and of the four child and module id lists; the
	 * person, org, role and disabled lists are not counted. Index is counted as its decimal text,
	 * so 12 counts as the string "12".
	 */
	public int getCachedSize() {
		int size = 0;
		size += CacheSizes.sizeOfString(this.configCode.getType());
		size += CacheSizes.sizeOfString(this.ID);
		size += CacheSizes.sizeOfString(this.name);
		size += CacheSizes.sizeOfString(this.enName);
		size += CacheSizes.sizeOfString(this.icon);
		size += CacheSizes.sizeOfString(this.parentId);
		if (this.index != null) {
			size += CacheSizes.sizeOfString(String.valueOf(this.index));
		}
		if (this.brief != null) {
			size += CacheSizes.sizeOfString(this.brief);
		}

		size += CacheSizes.sizeOfList(this.childIdList);
		size += CacheSizes.sizeOfList(this.recursiveChildIdList);
		size += CacheSizes.sizeOfList(this.moduleIdList);
		size += CacheSizes.sizeOfList(this.recursiveModuleIdList);
		return size;

	}

	@Override
	public DbApp clone() {
		DbApp app = new DbApp(this.configCode);
		app.setID(this.ID);
		app.setIndex(this.index);
		app.setEnName(this.enName);
		app.setIcon(this.icon);
		app.setName(this.name);
		app.setParentId(this.parentId);
		if (this.tier != null) {
			app.setTier(this.tier);
		}
		return app;
	}

	/**
	 * Example: this index 1 and other index 5 give compare(5, 1) = 1, so this app sorts after the
	 * other.
	 */
	@Override
	public int compareTo(App o) {
		// The larger index sorts first; an unset index counts as 0.
		return Integer.compare(o.getIndex() == null ? 0 : o.getIndex(), this.index == null ? 0 : this.index);
	}

	@Override
	public Integer getIndex() {
		return this.index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public String getEnName() {
		return this.enName;
	}

	public void setEnName(String enName) {
		this.enName = enName;
	}
	
	@Override
	public String getIcon() {
		return this.icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public ConfigCode getSubSystemId() {
		return this.configCode;
	}

	/**
	 * Changes the key used for cache and config lookups, but dbAppManager stays bound to the code
	 * given to the constructor.
	 */
	public void setSubSystemId(ConfigCode subSystemId) {
		this.configCode = subSystemId;
	}

	public Object getAppIdList() {
		return appIdList;
	}

	/**
	 * Untyped holder, set and read only through these accessors in this class.
	 */
	public void setAppIdList(Object appIdList) {
		this.appIdList = appIdList;
	}

	public boolean isAppIdList_is_initialized() {
		return appIdList_is_initialized;
	}

	public void setAppIdList_is_initialized(boolean appIdList_is_initialized) {
		this.appIdList_is_initialized = appIdList_is_initialized;
	}

	public boolean isChildIdList_is_initialized() {
		return childIdList_is_initialized;
	}

	public void setChildIdList_is_initialized(boolean childIdList_is_initialized) {
		this.childIdList_is_initialized = childIdList_is_initialized;
	}

	/**
	 * Returns the raw field without running the loader, so it can be null.
	 */
	public List<String> getDisablePersonIdList() {
		return disablePersonIdList;
	}

	public void setDisablePersonIdList(List<String> disablePersonIdList) {
		this.disablePersonIdList = disablePersonIdList;
	}

	public boolean isDisablePersonIdList_is_initialized() {
		return disablePersonIdList_is_initialized;
	}

	public void setDisablePersonIdList_is_initialized(
			boolean disablePersonIdList_is_initialized) {
		this.disablePersonIdList_is_initialized = disablePersonIdList_is_initialized;
	}

	public boolean isModuleIdList_is_initialized() {
		return moduleIdList_is_initialized;
	}

	public void setModuleIdList_is_initialized(boolean moduleIdList_is_initialized) {
		this.moduleIdList_is_initialized = moduleIdList_is_initialized;
	}

	public boolean isOrgIdList_is_initialized() {
		return orgIdList_is_initialized;
	}

	public void setOrgIdList_is_initialized(boolean orgIdList_is_initialized) {
		this.orgIdList_is_initialized = orgIdList_is_initialized;
	}

	/**
	 * Raw field with no prepare step; null until loaded or set.
	 */
	public List<String> getPersonIdList() {
		return personIdList;
	}

	public void setPersonIdList(List<String> personIdList) {
		this.personIdList = personIdList;
	}

	public boolean isPersonIdList_is_initialized() {
		return personIdList_is_initialized;
	}

	public void setPersonIdList_is_initialized(boolean personIdList_is_initialized) {
		this.personIdList_is_initialized = personIdList_is_initialized;
	}

	/**
	 * Unlike getChildIdsRecursivelyList, computes nothing and returns null before the first walk.
	 */
	public List getRecursiveChildIdList() {
		return recursiveChildIdList;
	}

	public void setRecursiveChildIdList(List recursiveChildIdList) {
		this.recursiveChildIdList = recursiveChildIdList;
	}

	/**
	 * Raw cache; null until getModuleIdListRecursively or this setter fills it.
	 */
	public List getRecursiveModuleIdList() {
		return recursiveModuleIdList;
	}

	public void setRecursiveModuleIdList(List recursiveModuleIdList) {
		this.recursiveModuleIdList = recursiveModuleIdList;
	}

	public boolean isRoleIdList_is_initialized() {
		return roleIdList_is_initialized;
	}

	public void setRoleIdList_is_initialized(boolean roleIdList_is_initialized) {
		this.roleIdList_is_initialized = roleIdList_is_initialized;
	}

	/**
	 * Replaces the list without touching its flag or the recursive caches built from the old list.
	 */
	public void setChildIdList(List childIdList) {
		this.childIdList = childIdList;
	}

	/**
	 * Same as setChildIdList: the flag and recursiveModuleIdList stay unchanged.
	 */
	public void setModuleIdList(List moduleIdList) {
		this.moduleIdList = moduleIdList;
	}

	public void setOrgIdList(List<String> orgIdList) {
		this.orgIdList = orgIdList;
	}

	public void setRoleIdList(List<String> roleIdList) {
		this.roleIdList = roleIdList;
	}
}
