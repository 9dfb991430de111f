// The catalog picker framed by the editor page (same origin): it borrows the parent page's LV
// for the token, lists and searches the catalog, and tells the parent which card was picked.
(function () {
  var parentLV = window.parent && window.parent.LV;
  var books = document.getElementById('books');
  var cards = document.getElementById('cards');
  var error = document.getElementById('error');
  function call(request) {
    if (!parentLV) return Promise.reject(new Error('请从家长管理页打开'));
    return parentLV.catalog(request);
  }
  function show(reply) {
    cards.textContent = '';
    (reply.items || reply.cards || []).forEach(function (card) {
      var item = document.createElement('li');
      var button = document.createElement('button');
      button.textContent = '选用';
      button.onclick = function () { window.parent.postMessage({ lorrevelPick: card.id }, location.origin); };
      item.textContent = (card.title || card.text || card.id) + ' ';
      item.appendChild(button);
      cards.appendChild(item);
    });
  }
  function fail(e) { error.textContent = e.message || String(e); }
  books.onchange = function () { call({ op: 'list', book: books.value }).then(show, fail); };
  document.getElementById('go').onclick = function () {
    call({ op: 'search', book: books.value, query: document.getElementById('search').value }).then(show, fail);
  };
  call({ op: 'directory' }).then(function (reply) {
    (reply.books || []).forEach(function (book) {
      var option = document.createElement('option');
      option.value = book.id;
      option.textContent = book.title || book.id;
      books.appendChild(option);
    });
    books.onchange();
  }, fail);
})();
