<#import "/layout.ftl" as l>
<@l.page "Cursor Info">
<table>
<tr><th>Run date</th><td><@l.date cursorInfo.runDate/></td></tr>
<tr><th>Position</th><td>${cursorInfo.getPosition()!0}</td></tr>
<tr><th>Source</th><td>${cursorInfo.source!}</td></tr>
<tr><th>Last swipe</th><td><@l.date cursorInfo.lastSwipeDate/></td></tr>
<tr><th>Last sync</th><td><@l.date cursorInfo.lastSyncDate/></td></tr>
<tr><th>Scheduler</th><td>${(isOnOff!false)?string("on", "off")}</td></tr>
</table>
<form class="ajax" method="post" action="/setting/edit">
<label>Last run date <input name="date" placeholder="dd MMM yyyy" value="<#if cursorInfo.runDate??>${cursorInfo.runDate?string("dd MMM yyyy")}</#if>"></label>
<button type="submit">Save</button>
</form>
<form class="ajax" method="post" action="/setting/setonoff">
<button type="submit" name="action" value="onBtn">On</button>
<button type="submit" name="action" value="offBtn">Off</button>
</form>
</@l.page>
