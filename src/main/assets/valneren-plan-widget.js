// Asks the planner page for a fresh widget snapshot. The page answers by posting its snapshot JSON
// strings (meals first, then photos) through ValneRenPlanWidget.postMessage.
window.dispatchEvent(new Event('valneren:plan-widget'));
