/*
 * Serves the settings screen and its AJAX save endpoints. The GET handlers load Configuration or
 * CursorInfo from AscaManager, put the values and the page defaults into the model, and return a
 * view name. The POST handlers read request parameters, update the loaded object, save it through
 * the manager, and return a JSON message map through JSONView. The four sub-pages carry Navigation
 * annotations with parent "/setting/items", which the Navigation bean collects at startup and
 * which the base page shows as its menu items. Saving back-sweep settings also reschedules
 * LongSweeperTask.
 */
package com.brirevan.cougar.asca.web.controller;

import com.brirevan.cougar.asca.exception.RequestProcessingException;
import com.brirevan.cougar.asca.jackson.JacksonUtils;
import com.brirevan.cougar.asca.loader.mapping.MappingInfo;
import com.brirevan.cougar.asca.model.Configuration;
import com.brirevan.cougar.asca.model.CursorInfo;
import com.brirevan.cougar.asca.model.HttpProxy;
import com.brirevan.cougar.asca.service.AscaManager;
import com.brirevan.cougar.asca.task.LongSweeperTask;
import com.brirevan.cougar.asca.utils.ApplicationServerUtils;
import com.brirevan.cougar.asca.web.RequestUtils;
import com.brirevan.cougar.asca.web.core.navigation.NavType;
import com.brirevan.cougar.asca.web.core.navigation.Navigation;
import com.brirevan.cougar.asca.web.view.JSONView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SettingController {

    private Logger log = LoggerFactory.getLogger(SettingController.class);

    @Autowired
    private AscaManager manager;

    @Autowired
    private RequestUtils requestUtils;

    @Autowired
    private Navigation navigation;
    
    @Autowired
    LongSweeperTask longSweeperTask;
    
    @RequestMapping(value = "/setting", method = RequestMethod.GET)
    public String base(HttpServletRequest request, ModelMap model) {
        this.log.debug("Loading Setting page");
       // 1. set default parameters...
        this.requestUtils.putPageDefaults(request, model);
        // 2. set navigation items
        model.put("items", this.navigation.getNode(NavType.MENU, "/setting/items"));
        return "loader/setting";
    }

    @com.brirevan.cougar.asca.web.core.navigation.annotation.Navigation(type = NavType.MENU, parent = "/setting/items", title = "Authorization Info")
    @RequestMapping(value = "/setting/authorizationInfo", method = RequestMethod.GET)
    public String repoInfo(HttpServletRequest request, ModelMap model) {
        this.log.debug("Loading Repo Info Setting page");
        final Configuration configuration = this.manager.getConfiguration();
        model.put("configuration", configuration);
        this.requestUtils.putPageDefaults(request, model);
        return "loader/authorizationInfo";
    }

    @com.brirevan.cougar.asca.web.core.navigation.annotation.Navigation(type = NavType.MENU, parent = "/setting/items", title = "Loader Info")
    @RequestMapping(value = "/setting/loaderInfo", method = RequestMethod.GET)
    public String loaderInfo(HttpServletRequest request, ModelMap model) throws Exception {
        this.log.debug("Loading Loader Info Setting page");
        final Configuration configuration = this.manager.getConfiguration();
        final MappingInfo mappingInfo = configuration.getMappingInfo();
        // The mapping info goes to the view as a JSON string produced by JacksonUtils; a missing
        // mapping stays null rather than being serialized.
        model.put("loaderInfo", mappingInfo==null ? null : JacksonUtils.getInstance().asString(mappingInfo));
        final HttpSession session = request.getSession();
        // Credentials and proxy come from session attributes and are null when the session holds
        // none; they are passed unchanged to the vendor lookup.
        final ApplicationServerUtils.ServerCredentials credentials = (ApplicationServerUtils.ServerCredentials) session.getAttribute("ServerCredentials");
        final HttpProxy httpProxy = (HttpProxy) session.getAttribute("HttpProxy");
        String selectedVendor = "";
        final List<Map<String,  String>> vendorList = this.manager.getAllVenors( credentials, httpProxy);
        // The vendor code is compared case-insensitively, so a mapping vendor "abc" matches a
        // vendor_code "ABC". The loop does not stop at a match, so the last matching vendor_name
        // wins. With no match, an empty list or no mapping info, the view gets the empty string.
        if(!vendorList.isEmpty() && mappingInfo!=null){
            for(Map<String,String> map : vendorList){
                if(StringUtils.equalsIgnoreCase(map.get("vendor_code"), mappingInfo.getVendor())){
                    selectedVendor = map.get("vendor_name");
                }
            }
        }
        model.put("selectedVendor", selectedVendor);
        this.requestUtils.putPageDefaults(request, model);
        return "loader/loaderInfo";
    }
    
    @com.brirevan.cougar.asca.web.core.navigation.annotation.Navigation(type = NavType.MENU, parent = "/setting/items", title = "Cursor Info")
    @RequestMapping(value = "/setting/cursorInfo", method = RequestMethod.GET)
    public String cursorInfo(HttpServletRequest request, ModelMap model) {
        this.log.debug("Loading Cursor Info Setting page");
        final CursorInfo cursorInfo = this.manager.getCursorInfo();
        model.put("cursorInfo", cursorInfo);
        // The scheduler flag is also exposed separately as "isOnOff" so the page can show the
        // on/off state.
        model.put("isOnOff", cursorInfo.getRunScheduler());
        this.requestUtils.putPageDefaults(request, model);
        return "loader/cursorInfo";
    }
    
    @com.brirevan.cougar.asca.web.core.navigation.annotation.Navigation(type = NavType.MENU, parent = "/setting/items", title = "Back Sweep Info")
    @RequestMapping(value = "/setting/backSweepInfo", method = RequestMethod.GET)
    public String backSweepInfo(HttpServletRequest request, ModelMap model) throws Exception {
        this.log.debug("Loading Back Sweep Info Setting page");
        final Configuration configuration = this.manager.getConfiguration();
        // The stored schedule time is read as milliseconds since midnight and shown as "HH:mm" on
        // today's date, so 3600000 becomes "01:00". Joda only accepts values from 0 to 86,399,999
        // here.
        model.put("backSweepScheduleTime", DateTime.now().withMillisOfDay(configuration.getBackSweepScheduleTime()).toString("HH:mm"));
        model.put("backSweepDays", configuration.getBackSweepDays());
        this.requestUtils.putPageDefaults(request, model);
        return "loader/backSweepInfo";
    }
        
    @RequestMapping(value = "/setting/edit", method = RequestMethod.POST)
    public ModelAndView edit(HttpServletRequest request) throws IOException, ParseException {
        final Map<String, Object> map = new HashMap<String, Object>();
        String date= request.getParameter("date");
        // The expected form is a two-digit day, an abbreviated month name and a four-digit year,
        // parsed in the default locale. Because parsing happens before the try block, a bad date
        // surfaces as a ParseException rather than a RequestProcessingException.
        DateFormat formatter = new SimpleDateFormat("dd MMM yyyy"); 
        Date runDate = formatter.parse(date);
        try {
            final CursorInfo cursorInfo = this.manager.getCursorInfo();
            cursorInfo.setRunDate(runDate);
            // Setting a new run date also resets the cursor position to 0 in the same save.
            cursorInfo.setPosition(0L);
            this.manager.save(cursorInfo);
            this.requestUtils.addAjaxMessage(map, RequestUtils.MessageType.SUCCESS, "Date save successfully");
        } catch (Exception e) {
            throw new RequestProcessingException("Error while saving the data.");
        }
        return new ModelAndView(new JSONView(map));
    }
    
    @RequestMapping(value = "/setting/back-sweep/save", method = RequestMethod.POST)
    public ModelAndView backSweepSave(HttpServletRequest request) throws IOException, ParseException {
        final Map<String, Object> map = new HashMap<String, Object>();
        // NumberUtils.toInt yields 0 for a missing or non-numeric parameter, so an empty field
        // saves a midnight schedule time or zero days.
        final int backSweepScheduleTime = NumberUtils.toInt(request.getParameter("backSweepScheduleTime"));
        final int backSweepDays = NumberUtils.toInt(request.getParameter("backSweepDays"));
        try {
            final Configuration configuration = this.manager.getConfiguration();
            configuration.setBackSweepScheduleTime(backSweepScheduleTime);
            configuration.setBackSweepDays(backSweepDays);
            this.manager.save(configuration);
            this.requestUtils.addAjaxMessage(map, RequestUtils.MessageType.SUCCESS, "Data saved successfully");
            // Rescheduling runs only after the save succeeds, so the task is rebuilt from the
            // stored values. If rescheduling throws, the configuration is already saved, but the
            // caller still receives a RequestProcessingException.
            longSweeperTask.rescheduleTask();
        } catch (Exception e) {
            throw new RequestProcessingException("Error while saving the data.",e );
        }
        return new ModelAndView(new JSONView(map));
    }
       
    @RequestMapping(value = "/setting/setonoff", method = RequestMethod.POST)
    public ModelAndView setOnOff(HttpServletRequest request) throws IOException, ParseException {
        final Map<String, Object> map = new HashMap<String, Object>();
        final String action= request.getParameter("action");
        // Only an action equal to "onBtn", ignoring case, turns the scheduler on; any other value
        // turns it off.
        final Boolean flag = action.equalsIgnoreCase("onBtn");
        try {
            final CursorInfo cursorInfo = this.manager.getCursorInfo();
            cursorInfo.setRunScheduler(flag);
            this.manager.save(cursorInfo);
            this.requestUtils.addAjaxMessage(map, RequestUtils.MessageType.SUCCESS, "Action completed successfully");
        } catch (Exception e) {
            throw new RequestProcessingException("Error while saving the data.");
        }
        return new ModelAndView(new JSONView(map));
    }
}
