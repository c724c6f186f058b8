/*
 * Supplies the Clay management toolbar for the bulletin search container: an add button to the
 * bulletin edit page, an order-by filter group, a sort-direction toggle and a bulk delete action.
 * Sort column and direction come from the orderByCol and orderByType request parameters,
 * defaulting to createDate and desc. Sorting links start from a clone of the current URL with the
 * page cursor reset. Each menu uses double-brace initialisation, so it is an anonymous subclass
 * filled in by its instance initialiser at the moment the method is called.
 */
package as.asac.newsletter.web.context;

import as.asac.newsletter.web.constants.NewsletterPortletKeys;

import com.liferay.frontend.taglib.clay.servlet.taglib.display.context.SearchContainerManagementToolbarDisplayContext;
import com.liferay.frontend.taglib.clay.servlet.taglib.util.CreationMenu;
import com.liferay.frontend.taglib.clay.servlet.taglib.util.DropdownItem;
import com.liferay.frontend.taglib.clay.servlet.taglib.util.DropdownItemList;
import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletResponse;
import com.liferay.portal.kernel.portlet.PortletURLUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.List;
import java.util.Objects;

import javax.portlet.PortletURL;
import javax.portlet.RenderURL;
import javax.servlet.http.HttpServletRequest;

public class BulletinToolbarDisplayContext extends SearchContainerManagementToolbarDisplayContext {
	public BulletinToolbarDisplayContext(
		HttpServletRequest httpServletRequest,
		LiferayPortletRequest liferayPortletRequest,
		LiferayPortletResponse liferayPortletResponse,
		SearchContainer<?> searchContainer) {
		
		super(
			httpServletRequest, liferayPortletRequest, liferayPortletResponse,
			searchContainer);
		
		_themeDisplay = (ThemeDisplay)httpServletRequest.getAttribute(WebKeys.THEME_DISPLAY);
	}
	
	/**
	 * Builds a render URL to the bulletin edit JSP on the bulletin tab and passes the current page
	 * URL as backURL so the edit page can link back here; the creation menu uses this link for its
	 * add entry.
	 */
	public String getAddButtonURL() {
		
		// If the THEME_DISPLAY attribute is missing, the getURLCurrent call below throws
		// NullPointerException.
		ThemeDisplay themeDisplay = (ThemeDisplay)httpServletRequest.getAttribute(WebKeys.THEME_DISPLAY);
		
		PortletURL addEntryURL = liferayPortletResponse.createRenderURL();
		addEntryURL.setParameter("jspPage", "/html/admin/bulletin/edit.jsp");
		addEntryURL.setParameter("tab", NewsletterPortletKeys.TAB_BULLETIN);
		addEntryURL.setParameter("backURL", themeDisplay.getURLCurrent());
		
		return addEntryURL.toString();
	}
	
	public String getOrderByCol() {
		return ParamUtil.getString(httpServletRequest, "orderByCol", "createDate");
	}
	
	public String getOrderByType() {
		return ParamUtil.getString(httpServletRequest, "orderByType", "desc");
	}
	
	/**
	 * Returns a link that flips the direction: only an exact "asc" becomes "desc", while the
	 * default "desc" and any other value, such as "ASC" or "", become "asc". Other parameters such
	 * as orderByCol survive because the URL starts as a clone of the current one.
	 */
	public String getSortingURL() {
		PortletURL sortingURL = _getCurrentSortingURL();
		
		sortingURL.setParameter("orderByType", Objects.equals(getOrderByType(), "asc") ? "desc" : "asc");
		
		return sortingURL.toString();
	}
	
	public Boolean isSelectable() {
		return true;
	}
	
	public Boolean isShowInfoButton() {
		return true;
	}
	
	public String getInfoPanelId() {
		return "infoPanelId";
	}
	
	/**
	 * The single primary entry reuses getAddButtonURL and carries the localised "add" label.
	 */
	public CreationMenu getCreationMenu() {
		return new CreationMenu() {
			{
				addPrimaryDropdownItem(
					dropdownItem -> {
						dropdownItem.setHref(getAddButtonURL());
						dropdownItem.setLabel(
							LanguageUtil.get(
								httpServletRequest, "add"));
					});
			}
		};
	}
	
	/**
	 * One labelled group whose items come from _getOrderByDropdownItems, shown under the order-by
	 * heading.
	 */
	public List<DropdownItem> getFilterDropdownItems() {
		return new DropdownItemList() {
			{
				addGroup(
					dropdownGroupItem -> {
						dropdownGroupItem.setDropdownItems(_getOrderByDropdownItems());
						dropdownGroupItem.setLabel(
							LanguageUtil.get(
								httpServletRequest, "order-by"));
					});
			}
		};
	}
	
	/**
	 * Offers three sortable columns. An item is active when its column equals the current
	 * orderByCol, and its link is the current URL with orderByCol replaced and orderByType kept.
	 * If the request names some other column, e.g. "modifiedDate", no item is marked active.
	 */
	private List<DropdownItem> _getOrderByDropdownItems() {
		return new DropdownItemList() {
			{
				add(
					dropdownItem -> {
						dropdownItem.setActive("bulletinId".equals(getOrderByCol()));
						dropdownItem.setHref(
							_getCurrentSortingURL(),
							"orderByCol", "bulletinId");
						dropdownItem.setLabel(
							LanguageUtil.get(
								httpServletRequest, "id"));
					});
				add(
					dropdownItem -> {
						dropdownItem.setActive("createDate".equals(getOrderByCol()));
						dropdownItem.setHref(
							_getCurrentSortingURL(), "orderByCol",
							"createDate");
						dropdownItem.setLabel(
							LanguageUtil.get(
								httpServletRequest, "date"));
					});
				add(
					dropdownItem -> {
						dropdownItem.setActive("name".equals(getOrderByCol()));
						dropdownItem.setHref(
							_getCurrentSortingURL(),
							"orderByCol", "name");
						dropdownItem.setLabel(
							LanguageUtil.get(
								httpServletRequest, "name"));
					});
			}
		};
	}
	
	/**
	 * Bulk delete offered as a quick action. The link calls a JavaScript function named with this
	 * portlet's namespace followed by deleteEntries, which the page must define.
	 */
	public List<DropdownItem> getActionDropdownItems() {
		return new DropdownItemList() {
			{
				add(
					dropdownItem -> {
						dropdownItem.setHref(
							"javascript:" +
							liferayPortletResponse.getNamespace() +
							"deleteEntries();");
						dropdownItem.setIcon("times-circle");
						dropdownItem.setLabel(
							LanguageUtil.get(
								httpServletRequest, "delete"));
						dropdownItem.setQuickAction(true);
					});
			}
		};
	}
	
	/**
	 * Clones the current URL and sets cur to "0" so that a new sort order does not keep the page
	 * number of the old one.
	 */
	private PortletURL _getCurrentSortingURL() {
		try {
			PortletURL sortingURL = PortletURLUtil.clone(currentURLObj, liferayPortletResponse);
			
			sortingURL.setParameter("cur", "0");
			
			return sortingURL;
		}
		catch (Exception exception) {
			if (_log.isWarnEnabled()) {
				_log.warn(exception, exception);
			}
			
			RenderURL sortingURL = liferayPortletResponse.createRenderURL();
			
			sortingURL.setParameter("cur", "0");
			
			return sortingURL;
		}
	}
	
	private static Log _log = LogFactoryUtil.getLog(BulletinToolbarDisplayContext.class);
	
	private final ThemeDisplay _themeDisplay;
}
