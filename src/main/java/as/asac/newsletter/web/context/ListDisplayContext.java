/*
 * Builds the paged, sortable search container of asset categories for the list tab, taking them
 * from the scope group's vocabulary tied to the Addresse class name. getSearchContainer reads the
 * sort, keyword and page-size parameters, copies them into the iterator URL so paging links keep
 * them, and configures the container. It then calls _populateResults, which fetches one page
 * through either a keyword search or a plain vocabulary listing and hands the list and the total
 * to the container. When no such vocabulary exists, the container gets an empty list and a total
 * of zero.
 */
package as.asac.newsletter.web.context;

import as.asac.newsletter.model.Addresse;
import as.asac.newsletter.service.AddresseLocalServiceUtil;
import as.asac.newsletter.web.constants.NewsletterPortletKeys;
import as.asac.newsletter.web.util.NewsletterUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.Order;
import com.liferay.portal.kernel.dao.orm.OrderFactoryUtil;
import com.liferay.portal.kernel.dao.search.EmptyOnClickRowChecker;
import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletResponse;
import com.liferay.portal.kernel.portlet.PortalPreferences;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletURLUtil;
import com.liferay.portal.kernel.search.BaseModelSearchResult;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.OrderByComparatorFactoryUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.List;

import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.servlet.http.HttpServletRequest;

public class ListDisplayContext {
	
	/**
	 * Keeps the portlet request and response and derives the servlet request from which every
	 * later parameter and the theme display are read.
	 */
	public ListDisplayContext(
		LiferayPortletRequest liferayPortletRequest,
		LiferayPortletResponse liferayPortletResponse) {
		
		_liferayPortletRequest = liferayPortletRequest;
		_liferayPortletResponse = liferayPortletResponse;
		
		_portalPreferences = PortletPreferencesFactoryUtil.getPortalPreferences(
			liferayPortletRequest);

		_httpServletRequest = _liferayPortletRequest.getHttpServletRequest();
	}
	
	public SearchContainer<AssetCategory> getSearchContainer()
			throws PortletException, PortalException {
		// This fresh render URL carries only the parameters set below and becomes the iterator
		// URL, so paging and sort links return to the list tab with the same sort, keywords and
		// delta.
		PortletURL portletURL = _liferayPortletResponse.createRenderURL();
		
		String orderByCol = ParamUtil.getString(_httpServletRequest, "orderByCol", "createDate");
		String orderByType = ParamUtil.getString(_httpServletRequest, "orderByType", "desc");
		String keywords = ParamUtil.getString(_httpServletRequest, "keywords", "");	
		// Without a delta parameter ParamUtil returns 0, which goes unchanged into both the URL
		// and setDelta.
		int delta = ParamUtil.getInteger(_httpServletRequest, "delta");
		
		portletURL.setParameter("tab", NewsletterPortletKeys.TAB_LIST);
		portletURL.setParameter("orderByCol", orderByCol);
		portletURL.setParameter("orderByType", orderByType);
		portletURL.setParameter("keywords", keywords);
		portletURL.setParameter("delta", String.valueOf(delta));
		
		SearchContainer<AssetCategory> entriesSearchContainer = new SearchContainer<>(
			_liferayPortletRequest, PortletURLUtil.clone(portletURL, _liferayPortletResponse),
			null, "no-entries-were-found"
		);
		
		// Delta and order must be set before _populateResults, because the start and end it reads
		// are derived from the current page and the delta; page 3 with delta 20, for example,
		// gives start 40 and end 60.
		entriesSearchContainer.setOrderByCol(orderByCol);
		entriesSearchContainer.setOrderByType(orderByType);
		// The row checker's checkboxes carry an empty onclick handler.
		entriesSearchContainer.setRowChecker(new EmptyOnClickRowChecker(_liferayPortletResponse));
		entriesSearchContainer.setDelta(delta);
		
		_populateResults(entriesSearchContainer);
		
		return entriesSearchContainer;
	}
	
	/**
	 * Reads the same three parameters again with the same defaults, so they match what
	 * getSearchContainer wrote only while both sets of defaults are changed together.
	 */
	private void _populateResults(
		SearchContainer<AssetCategory> searchContainer) throws PortalException {
		
		String orderByCol = ParamUtil.getString(_httpServletRequest, "orderByCol", "createDate");
		String orderByType = ParamUtil.getString(_httpServletRequest, "orderByType", "desc");
		String keywords = ParamUtil.getString(_httpServletRequest, "keywords", "");
		
		ThemeDisplay themeDisplay = (ThemeDisplay)_httpServletRequest.getAttribute(
			WebKeys.THEME_DISPLAY);
		
		// Sorting on orderByCol is ascending only when orderByType equals "asc" ignoring case; any
		// other value, including the default "desc" or an unknown word, gives descending. The same
		// rule picks the dynamic-query Order below.
		OrderByComparator orderByComparator = OrderByComparatorFactoryUtil.create(
			AssetCategory.class.getSimpleName(), orderByCol, orderByType.equalsIgnoreCase("asc"));
		
		Order orderDynamicQuery = orderByType.equalsIgnoreCase("asc") ? OrderFactoryUtil.asc(orderByCol) :
			OrderFactoryUtil.desc(orderByCol);
		
		List<AssetCategory> entriesResults = new ArrayList<AssetCategory>();
		int total = 0;
		
		// Finds the vocabulary by class name; if it is null, neither branch runs and the container
		// receives an empty list and a total of 0.
		AssetVocabulary assetVocabulary = NewsletterUtil.getGroupVocabularyByClassName(
			themeDisplay.getScopeGroupId(), Addresse.class.getName());
		
		if(Validator.isNotNull(assetVocabulary)) {
			// With keywords, the Addresse service runs a search that takes both the comparator and
			// the query Order, plus a separate count call. Without keywords, the vocabulary's
			// categories are listed page by page along with their total count.
			if (Validator.isNotNull(keywords)) {
				entriesResults = AddresseLocalServiceUtil.searchCategories(
					assetVocabulary.getVocabularyId(), keywords,
					themeDisplay.getScopeGroupId(), searchContainer.getStart(), searchContainer.getEnd(), orderByComparator, orderDynamicQuery);
			
				total = AddresseLocalServiceUtil.searchCategoriesCount(
					assetVocabulary.getVocabularyId(), keywords,
					themeDisplay.getScopeGroupId());
			}
			else {
				entriesResults = AssetCategoryLocalServiceUtil.getVocabularyCategories(
						assetVocabulary.getVocabularyId(), searchContainer.getStart(), searchContainer.getEnd(), orderByComparator);
				
				total = AssetCategoryLocalServiceUtil.getVocabularyCategoriesCount(
						assetVocabulary.getVocabularyId());
			}
		}
		
		// The lambda below needs an effectively final variable, and entriesResults is reassigned
		// above, hence this copy.
		List<AssetCategory> finalEntriesResults = entriesResults;
		
		// The page is already fetched, so the supplier ignores the start and end it receives and
		// returns that list, while total drives the page count.
		BaseModelSearchResult<AssetCategory> baseModelSearchResult =
			BaseModelSearchResult.<AssetCategory>createWithStartAndEnd(
				startAndEnd -> finalEntriesResults, total,
				searchContainer.getStart(), searchContainer.getEnd());
		
		if(_log.isDebugEnabled()) {
			_log.debug("orderByCol: " + orderByCol);
			_log.debug("orderByType: " + orderByType);
			_log.debug("keywords: " + keywords);
			_log.debug("entriesResults: " + entriesResults.size());
			_log.debug("finalEntriesResults: " + finalEntriesResults.size());
			_log.debug("total: " + total);
		}
		
		// Sets both the result list and the total from the search result in one call.
		searchContainer.setResultsAndTotal(baseModelSearchResult);
	}
	
	private static final Log _log =
			LogFactoryUtil.getLog(ListDisplayContext.class);
	
	private final HttpServletRequest _httpServletRequest;
	private final LiferayPortletRequest _liferayPortletRequest;
	private final LiferayPortletResponse _liferayPortletResponse;
	private final PortalPreferences _portalPreferences;
}
