<#import "/layout.ftl" as l>
<@l.page "Back Sweep Info">
<form class="ajax" method="post" action="/setting/back-sweep/save" onsubmit="this.backSweepScheduleTime.value = asca.millisOfDay(this.elements['back-sweep-time'].value)">
<label>Time <input type="time" id="back-sweep-time" value="${backSweepScheduleTime}"></label>
<input type="hidden" name="backSweepScheduleTime">
<label>Days <input name="backSweepDays" type="number" min="0" value="${backSweepDays?c}"></label>
<button type="submit">Save</button>
</form>
</@l.page>
