// Injected by CounselingBridge after each page load. window.ttc.* calls the NativeApp interface
// with a fresh id and returns a Promise; the app answers through ttc_callback(id, value) or
// ttc_error_callback(id, error), which settle the Promise with that string.
(function () {
    if (window.ttc) return;
    var pending = {};
    var lastId = 0;

    function call(method, args) {
        return new Promise(function (resolve, reject) {
            var id = 'ttc' + (++lastId);
            pending[id] = { resolve: resolve, reject: reject };
            try {
                NativeApp[method].apply(NativeApp, args.concat([id]));
            } catch (e) {
                delete pending[id];
                reject(String(e));
            }
        });
    }

    function settle(id, value, ok) {
        var p = pending[id];
        if (!p) return;
        delete pending[id];
        (ok ? p.resolve : p.reject)(value);
    }

    window.ttc_callback = function (id, value) { settle(id, value, true); };
    window.ttc_error_callback = function (id, error) { settle(id, error, false); };

    window.ttc = {
        writeState: function (state) {
            return call('write_state', [typeof state === 'string' ? state : JSON.stringify(state)]);
        },
        readState: function () { return call('read_state', []); },
        takeOver: function () { return call('take_over', []); },
        loadModule: function (module) { return call('load_module', [module]); },
        showPage: function (page) { return call('show_page', [page]); },
        getModuleStatus: function (module) { return call('get_module_status', [module]); },
        setNotificationSettings: function (active) { return call('set_notification_settings', [!!active]); },
        getNotificationStatus: function () { return call('get_notification_status', []); },
        setNextModuleIn: function (seconds) { return call('set_next_module_in', [seconds]); },
        log: function (msg) { NativeApp.log(String(msg)); },
        watchdog: function () { NativeApp.watchdog(); }
    };
    document.dispatchEvent(new Event('ttc_ready'));
})();
