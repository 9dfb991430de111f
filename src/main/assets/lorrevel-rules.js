// Rules: the manual rules (play windows, limits, week schedule), child bank access and automatic
// review, each as the JSON its route takes.
(function () {
  var LV = window.LV;
  var view = document.getElementById('view');
  var manual = LV.jsonView('手动规则', '/api/manual-rules', function (loaded, body) {
    // The daily rules are saved against the ones loaded.
    return { day: 'daily', baseline: loaded.daily, rules: body.daily };
  });
  var access = LV.jsonView('孩子编辑题库', '/api/child-bank-access');
  var review = LV.jsonView('错题自动复习', '/api/auto-review');

  LV.views.rules = function () {
    return manual().then(function () {
      var more = LV.el('div', {});
      view.appendChild(more);
      view.appendChild(LV.el('p', {}, [
        LV.el('button', { text: '孩子编辑题库', onclick: function () { view.textContent = ''; access().catch(LV.error); } }),
        LV.el('button', { text: '错题自动复习', onclick: function () { view.textContent = ''; review().catch(LV.error); } })
      ]));
    });
  };
})();
