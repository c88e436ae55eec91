/*
 * Wraps an EIModule and adds its access grants: persons, organizations, disabled persons, roles
 * and apps, each kept as an ID list with a matching _is_initialized flag. Each getter first calls
 * a prepare method, which asks the ModuleProxyManager for this proxy's ConfigCode to load that
 * list into this object while its flag is false; the public add, set and flag methods are what a
 * loader can use to fill lists and mark them done. Resolving getters turn IDs into Person, Org,
 * Role or App objects and silently skip IDs that no longer resolve. getAllRightPerson combines
 * role, organization and direct grants and then removes disabled persons.
 */
package com.ds.app.proxy;

import com.ds.app.App;
import com.ds.app.AppCacheManager;
import com.ds.app.AppNotFoundException;
import com.ds.app.Module;
import com.ds.app.ModuleNotFoundException;
import com.ds.app.inner.EIModule;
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
import java.util.List;

public class ModuleProxy implements Module, Cacheable, Serializable,Comparable<Module> {

  protected static Log log = LogFactory.getLog(OrgConstants.CONFIG_KEY.getType(), ModuleProxy.class);
  /**
   * Never null after construction; a null argument becomes OrgConstants.CONFIG_KEY, and this code
   * picks both the config and the manager.
   */
  private ConfigCode configCode;
  private List<String> personIdList;
  /**
   * Package-private and false by default; while false, each matching getter triggers a load again,
   * so a loader that never sets it runs on every read.
   */
  boolean personIdList_is_initialized;
  private List<String> orgIdList;
  boolean orgIdList_is_initialized;

  private List<String> disablePersonIdList;
  boolean disablePersonIdList_is_initialized;
  private List<String> roleIdList;
  boolean roleIdList_is_initialized;
  private List<String> appIdList;
  boolean appIdList_is_initialized;
  /**
   * Copied from the wrapped module at construction and read only by hashCode, so setModule does
   * not change it.
   */
  private String ID;
  private EIModule module;
  private ModuleProxyManager manager;

  /**
   * Fetched on each call rather than held in a field.
   */
  private OrgConfig getConfig() {
    return OrgConfig.getInstance(configCode);
  }

  /**
   * module must be non-null, since its ID is read here; the manager is taken for the resolved
   * config code, not the raw argument.
   */
  public ModuleProxy(EIModule module, ConfigCode configCode) throws ModuleNotFoundException {
    if(configCode==null)
    	configCode=OrgConstants.CONFIG_KEY;
	this.manager = ModuleProxyManager.getInstance(configCode);
    this.configCode = configCode;
    this.ID = module.getID();
    this.module = module;
  }

  /**
	 * 取得全部从属机构的标识号.
	 *
	 * @return List 机构标识号列表（未加载时返回空列表）
	 */
  public List<String> getOrgIdList() {
    // Returns the stored list itself, so a caller's changes alter this proxy; the empty list for
    // the null case is fresh and not stored, so adding to it has no effect.
    this.prepareOrgs();
    if (this.orgIdList == null) {
      return new ArrayList<String>();
    } else {
      return this.orgIdList;
    }
  }

  /**
	 * 取得全部从属角色的标识号.
	 *
	 * @return List 角色标识号列表（未加载时返回空列表）
	 */
  public List<String> getRoleIdList() {
    // If the config does not support person roles, nothing is loaded, and the list holds only IDs
    // given through addRole or setRoleIdList.
    this.prepareRoles();
    if (this.roleIdList == null) {
      return new ArrayList<String>();
    } else {
      return this.roleIdList;
    }
  }

  /**
	 * 取得授权的角色.
	 *
	 * @return List 角色列表
	 */
  public List<Role> getRoleList() {
    this.prepareRoles();
    if (this.roleIdList == null) {
      return new ArrayList<Role>();
    }
    // IDs are resolved in stored order; an ID that no longer resolves is skipped, and a repeated
    // ID yields two entries.
    List personRoleList = new ArrayList();
    OrgManager orgManager = OrgManagerFactory.getOrgManager();
    int n = this.roleIdList.size();
    for (int i = 0; i < n; i++) {
      try {
        personRoleList.add(orgManager.getRoleByID(this.roleIdList.get(i))); // 添加
      } catch (RoleNotFoundException e) {
        // 忽略
      }
    }
    return personRoleList;
  }

  /**
	 * 取得授权的应用系统.
	 *
	 * @return List 应用系统列表
	 */
  public List<App> getAppList() {
    this.prepareApps();
    if (this.appIdList == null) {
      return new ArrayList<App>();
    }
    List appList = new ArrayList();
    // Apps resolve through the AppCacheManager for this proxy's config code, whereas roles,
    // persons and orgs use the OrgManager from OrgManagerFactory with no config code.
    AppCacheManager cacheManager = AppCacheManager.getInstance(this.configCode);
    int n = this.appIdList.size();
    for (int i = 0; i < n; i++) {
      try {
        appList.add(cacheManager.getAppByID(this.appIdList.get(i))); // 添加
      } catch (AppNotFoundException e) {
        // 忽略
      }
    }
    return appList;
  }

  /**
	 * 取得授权的应用系统的标识号.
	 *
	 * @return List 应用系统的标识号
	 */
  public List<String> getAppIdList() {
    this.prepareApps();
    if (this.appIdList == null) {
      return new ArrayList<String>();
    } else {
      return this.appIdList;
    }
  }

  // 添加角色
  public void addRole(String roleId) {
    // The list is created on first use; no duplicate check is made, and the loaded flag is left
    // unset, so a later getter can still run a load.
    if (this.roleIdList == null) {
      this.roleIdList = new ArrayList<String>();
    }
    this.roleIdList.add(roleId);
  }

  // 添加人员
  public void addPerson(String personId) {
    if (this.personIdList == null) {
      this.personIdList = new ArrayList<String>();
    }
    this.personIdList.add(personId);
  }

  // 添加机构
  public void addOrg(String orgId) {
    if (this.orgIdList == null) {
      this.orgIdList = new ArrayList<String>();
    }
    this.orgIdList.add(orgId);
  }

  // 添加禁用人员
  public void addDisablePerson(String personId) {
    if (this.disablePersonIdList == null) {
      this.disablePersonIdList = new ArrayList();
    }
    this.disablePersonIdList.add(personId);
  }

  // 添加授权应用
  public void addApp(String appId) {
    if (this.appIdList == null) {
      this.appIdList = new ArrayList();
    }
    this.appIdList.add(appId);
  }

  /**
   * Each prepare method calls the manager only while its flag is false; nothing in this class sets
   * a flag except its setter.
   */
  private void preparePersons() {
    if (this.personIdList_is_initialized == false) {
      this.manager.loadPersons(this);
    }
  }

  private void prepareOrgs() {
    if (this.orgIdList_is_initialized == false) {
      this.manager.loadOrgs(this);
    }

  }

  private void prepareDisablePersons() {
    // Disabled persons load only when the config supports person duty; otherwise the list holds
    // just what addDisablePerson or setDisablePersonIdList gave.
    if (this.disablePersonIdList_is_initialized == false && this.getConfig().isSupportPersonDuty()) {
      this.manager.loadDisablePersons(this);
    }

  }

  private void prepareApps() {
    if (this.appIdList_is_initialized == false) {
      this.manager.loadApps(this);
    }

  }

  private void prepareRoles() {
    if (this.roleIdList_is_initialized == false && this.getConfig().isSupportPersonRole()) {
      this.manager.loadRoles(this);
    }

  }

  /**
	 * 禁用人员列表.
	 *
	 * @return List
	 */
  public List<Person> getDisablePersonList() {
    this.prepareDisablePersons();
    if (this.disablePersonIdList == null) {
      return new ArrayList<Person>();
    }
    // Resolved like getRoleList; IDs that find no person are dropped.
    List<Person> personList = new ArrayList<Person>();
    OrgManager orgManager = OrgManagerFactory.getOrgManager();
    int n = this.disablePersonIdList.size();
    for (int i = 0; i < n; i++) {
      try {
        personList.add(orgManager.getPersonByID(this.disablePersonIdList.get(i))); // 添加
      } catch (PersonNotFoundException e) {
        // 忽略
      }
    }
    return personList;
  }

  /**
	 * 授权给人的工作体.
	 *
	 * @return List 工作体列表
	 */
  public List<Person> getPersonList() {
    this.preparePersons();
    if (this.personIdList == null) {
      return new ArrayList<Person>();
    }
    List<Person> personList = new ArrayList<Person>();
    OrgManager orgManager = OrgManagerFactory.getOrgManager();
    int n = this.personIdList.size();
    for (int i = 0; i < n; i++) {
      try {
        personList.add(orgManager.getPersonByID(this.personIdList.get(i))); // 添加
      } catch (PersonNotFoundException e) {
        // 忽略
      }
    }
    return personList;
  }

  /**
	 * 授权给机构.
	 *
	 * @return List 机构列表
	 */
  public List<Org> getOrgList() {
    this.prepareOrgs();
    if (this.orgIdList == null) {
      return new ArrayList<Org>();
    }
    List<Org> orgList = new ArrayList<Org>();
    OrgManager orgManager = OrgManagerFactory.getOrgManager();
    int n = this.orgIdList.size();
    for (int i = 0; i < n; i++) {
      try {
        orgList.add(orgManager.getOrgByID(this.orgIdList.get(i))); // 添加
      } catch (OrgNotFoundException e) {
        // 忽略
      }
    }
    return orgList;
  }

  /**
	 * 取得通过角色及机构授权的权限人员列表.
	 *
	 * @return List 工作体列表
	 */
  public List<Person> getRightPersonList() {
    // Role members come first, then everyone under each organization recursively, each person kept
    // once at first sight: roles giving [A, B] and an org giving [B, C] yield [A, B, C]. Each
    // contains check scans the list, so cost grows with the square of the count.
    List<Person> personList = new ArrayList<Person>();
    List<Role> roleList = this.getRoleList();

    for (int k = 0; k < roleList.size(); k++) {
      Role role = roleList.get(k);
      List<Person> dpersonList = role.getPersonList();
      Person person;
      for (int i = 0; i < dpersonList.size(); i++) {
        person = dpersonList.get(i);
        if (!personList.contains(person)) {
          personList.add(person);
        }
      }
    }

    List<Org> orgList = this.getOrgList();
    for (int k = 0; k < orgList.size(); k++) {
      Org org = orgList.get(k);
      List<Person> dpersonList = org.getPersonListRecursively();
      Person person;
      for (int i = 0; i < dpersonList.size(); i++) {
        person = dpersonList.get(i);
        if (!personList.contains(person)) {
          personList.add(person);
        }
      }
    }
    return personList;
  }

  /**
	 * 取得全部的权限人员列表（扣除禁用人员）.
	 *
	 * @return List 工作体列表
	 */
  public List<Person> getAllRightPerson() {
    // Union order is role and org grants, then direct grants, and disabled persons are removed
    // last; for example, right [A, B], direct [B, C] and disabled [B] give [A, C].
    List<Person> personList = new ArrayList<Person>();
    // 取得角色及机构权限
    List<Person> rightPersonList = this.getRightPersonList();
    // 取得直接授权权限
    List<Person> addPersonList = this.getPersonList();
    // 取得禁用人员列表
    List<Person> disablePerson = this.getDisablePersonList();
    Person person;
    for (int k = 0; k < rightPersonList.size(); k++) {
      person = rightPersonList.get(k);
      if (!personList.contains(person)) {
        personList.add(person);
      }
    }

    for (int k = 0; k < addPersonList.size(); k++) {
      person = addPersonList.get(k);
      if (!personList.contains(person)) {
        personList.add(person);
      }
    }
    // 扣除禁用人员
    for (int k = 0; k < disablePerson.size(); k++) {
      person = disablePerson.get(k);
      if (personList.contains(person)) {
        // person is typed Person, so this is remove(Object), not remove(int); since the list holds
        // each person once, one call removes that person fully.
        personList.remove(person);
      }
    }
    return personList;
  }

  /**
   * Estimates the cached footprint from the config type string and the person, org,
   * disabled-person and role ID lists; configCode is never null after construction, so getType can
   * be called.
   */
  public int getCachedSize() {
    int size = 0;
    size += CacheSizes.sizeOfString(configCode.getType());
    size += CacheSizes.sizeOfList(personIdList);
    size += CacheSizes.sizeOfList(orgIdList);
    size += CacheSizes.sizeOfList(disablePersonIdList);
    size += CacheSizes.sizeOfList(roleIdList);

    return size;

  }

  /**
	 * @see java.lang.Object#hashCode()
	 */
  @Override
public int hashCode() {
    // Hashes only the ID captured at construction: a null ID gives 31 * 1 + 0 = 31, otherwise 31
    // plus the ID's hash code.
    final int PRIME = 31;
    int result = 1;
    result = PRIME * result + ((this.ID == null) ? 0 : this.ID.hashCode());
    return result;
  }

  /**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
  @Override
public boolean equals(Object obj) {
    // Two proxies are equal when the modules they wrap are equal.
    return this.module.equals(obj instanceof ModuleProxy ? ((ModuleProxy) obj).module : obj);
  }

  /**
	 * @return 返回 module。
	 */
  public EIModule getModule() {
    return module;
  }

  /**
	 * @param module
	 *            要设置的 module。
	 */
  public void setModule(EIModule module) {
    // Changes what the delegating getters and equals use, but ID and so hashCode keep the value
    // from construction.
    this.module = module;
  }

  /**
   * For example, with this index 2 and the other index 5, Integer.compare(5, 2) returns 1, so this
   * module sorts after the other.
   */
  public int compareTo(Module o) {
    // The larger index sorts first. Both indexes must be non-null, since intValue is called on
    // each.
    return Integer.compare(o.getIndex().intValue(), this.getIndex().intValue());

  }public String getEnName() {
    return this.module.getEnName();
  }

  public Integer getEnabled() {
    return this.module.getEnabled();
  }

  public String getID() {
    return this.module.getID();
  }

  public String getIcon() {
    return this.module.getIcon();
  }

  public Integer getIndex() {
    return this.module.getIndex();
  }

  public String getName() {
    return this.module.getName();
  }

  public Integer getNeedRight() {
    return this.module.getNeedRight();
  }

  public String getUrl() {
    return this.module.getUrl();
  }

	/**
	 * Flag accessors let a loader mark a list loaded; setting a flag back to false makes the next
	 * getter call load again.
	 */
	public boolean isAppIdList_is_initialized() {
		return appIdList_is_initialized;
	}

	public void setAppIdList_is_initialized(boolean appIdList_is_initialized) {
		this.appIdList_is_initialized = appIdList_is_initialized;
	}

	/**
	 * Returns the raw field with no load, so it stays null until something adds or sets the list,
	 * unlike getOrgIdList.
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

	public void setDisablePersonIdList_is_initialized(boolean disablePersonIdList_is_initialized) {
		this.disablePersonIdList_is_initialized = disablePersonIdList_is_initialized;
	}

	public boolean isOrgIdList_is_initialized() {
		return orgIdList_is_initialized;
	}

	public void setOrgIdList_is_initialized(boolean orgIdList_is_initialized) {
		this.orgIdList_is_initialized = orgIdList_is_initialized;
	}

	/**
	 * Also raw: no preparePersons call, and possibly null.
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

	public boolean isRoleIdList_is_initialized() {
		return roleIdList_is_initialized;
	}

	public void setRoleIdList_is_initialized(boolean roleIdList_is_initialized) {
		this.roleIdList_is_initialized = roleIdList_is_initialized;
	}

	/**
	 * Replaces the list without touching appIdList_is_initialized, so getAppIdList may still
	 * trigger a load while the flag is false.
	 */
	public void setAppIdList(List<String> appIdList) {
		this.appIdList = appIdList;
	}

	public void setOrgIdList(List<String> orgIdList) {
		this.orgIdList = orgIdList;
	}

	public void setRoleIdList(List<String> roleIdList) {
		this.roleIdList = roleIdList;
	}

}
