<%@ include file="/html/init.jsp" %>

<portlet:actionURL name="<%= NewsletterPortletKeys.ACTION_UPDATE_BULLETIN %>" var="updateURL">
	<portlet:param name="redirect" value='<%= ParamUtil.getString(request, "backURL") %>' />
</portlet:actionURL>

<aui:form action="<%= updateURL %>" name="fm">
	<aui:input name="name" required="<%= true %>" type="text" />

	<aui:button type="submit" />
</aui:form>
