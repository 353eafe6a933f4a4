/*
 * Serves the dashboard. The root path redirects to /home, which renders the "home" view with the
 * configuration, the swipe list and, when one exists, the cursor (sync) status, all read from the
 * shared AscaManager. Two JSON endpoints return the same cursor and swipe data so the page script
 * can refresh them without reloading. Each request reads fresh values from the manager, and the
 * controller keeps no state beyond its injected collaborators.
 */
package com.brirevan.cougar.asca.web.controller;

import com.brirevan.cougar.asca.config.AscaEnvironment;
import com.brirevan.cougar.asca.model.Configuration;
import com.brirevan.cougar.asca.model.CursorInfo;
import com.brirevan.cougar.asca.model.Swipe;
import com.brirevan.cougar.asca.service.AscaManager;
import com.brirevan.cougar.asca.utils.ApplicationServerUtils;
import com.brirevan.cougar.asca.web.RequestUtils;
import com.brirevan.cougar.asca.web.view.JSONView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handles requests for the application home page.
 */
@Controller
@RequestMapping("/")
public class HomeController {
    private Logger log = LoggerFactory.getLogger(HomeController.class);

    @Autowired
    private AscaEnvironment environment;
    @Autowired
    private AscaManager manager;
    @Autowired
    private RequestUtils requestUtils;
    @Autowired
    private ApplicationServerUtils applicationServerUtils;

    /**
     * Redirects the base path to the home page.
     *
     * @param request the current request
     * @param reset not used
     * @param model parameters to render the page
     * @return redirect to the home page
     */
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public String base(HttpServletRequest request, String reset, ModelMap model) {
        // The reset parameter and the model are ignored. The redirect makes the browser issue a
        // new GET for /home, so the address bar shows /home rather than the root path.
        return "redirect:/home";
    }

    @RequestMapping(value = "/home", method = RequestMethod.GET)
    public String home(HttpServletRequest request, ModelMap model) throws IOException {
        // The configuration and swipe list are fetched from the manager on every page load;
        // nothing is cached in this controller.
        Configuration config = manager.getConfiguration();
        List<Swipe> swipeList = manager.getSwipeList();
        model.put("swipeData", swipeList);
        requestUtils.putPageDefaults(request, model);
        CursorInfo info = manager.getCursorInfo();
        model.put("config", config);
        // "info" is put into the model only when the manager has cursor data, so the view must
        // handle the attribute being absent.
        if (info != null) {
            model.put("info", info);
        }

        return "home";
    }

    @RequestMapping(value = "/home/cursorinfo", method = RequestMethod.GET)
    public ModelAndView cursorInfo(HttpServletRequest request, ModelMap map) {
        // A plain map is handed to JSONView, so its keys become the JSON property names that the
        // page script reads.
        Map<String, Object> model = new HashMap<String, Object>();

        CursorInfo cursorInfo = manager.getCursorInfo();
        // The key names are fixed as written ("isSyncOK" but "swipeOK"), and the script depends on
        // them, so renaming one breaks the client.
        model.put("isSyncOK", cursorInfo.isSyncOK());
        model.put("swipeOK", cursorInfo.isSwipeOK());
        model.put("ISOLastSwipeDate", cursorInfo.getISOLastSwipeDate());
        model.put("ISOLastSyncDate", cursorInfo.getISOLastSyncDate());
        model.put("lastSyncCount", cursorInfo.getLastSyncCount());
        model.put("syncError", cursorInfo.getSyncError());

        return new ModelAndView(new JSONView(model));
    }

    @RequestMapping(value = "/home/swipeinfo", method = RequestMethod.GET)
    public ModelAndView swipeInfo(HttpServletRequest request, ModelMap map) {
        Map<String, Object> model = new HashMap<String, Object>();
        List<Swipe> swipeList = manager.getSwipeList();
        // The list goes under "swipeList" here, while the full page model uses "swipeData" for the
        // same list.
        model.put("swipeList", swipeList);
        return new ModelAndView(new JSONView(model));
    }

}
