<#import "/layout.ftl" as l>
<@l.page "Home">
<p>Installation: ${(config.mappingInfo.installationName)!"not configured"}, loader: ${(config.mappingInfo.fileType)!"none"}</p>
<#if info??>
<p>Run date: <@l.date info.runDate/>, position: ${info.getPosition()!0}, source: ${info.source!}</p>
</#if>
<table id="cursor-info">
<tr><th>Last swipe</th><td data-key="ISOLastSwipeDate"></td><th>Swipes OK</th><td data-key="swipeOK"></td></tr>
<tr><th>Last sync</th><td data-key="ISOLastSyncDate"></td><th>Sync OK</th><td data-key="isSyncOK"></td></tr>
<tr><th>Last sync count</th><td data-key="lastSyncCount"></td><th>Sync error</th><td data-key="syncError"></td></tr>
</table>
<h2>Recent swipes</h2>
<table id="swipes">
<tr><th>Date</th><th>Employee</th><th>Name</th><th>Door</th><th>In/Out</th></tr>
<#list swipeData as s>
<tr><td><@l.date s.swipeDate/></td><td>${s.employeeId!}</td><td>${s.employeeName!}</td><td>${s.doorName!}</td><td>${s.inOutIndicator!}</td></tr>
</#list>
</table>
<script>asca.refreshHome();</script>
</@l.page>
