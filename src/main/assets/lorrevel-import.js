// Reads the question template (LorreVel-question-template.xlsx) into question objects:
// columns 题目, 题型 (选择 / 多选 / 填空), 选项A-选项D, 答案 (option letters, or the blank's text), 图片
// (an id from /api/images, optional).
(function () {
  var LV = window.LV;
  var TYPES = { '选择': 'choice', '选择题': 'choice', '多选': 'multi', '多选题': 'multi', '填空': 'blank', '填空题': 'blank',
    'choice': 'choice', 'multi': 'multi', 'blank': 'blank' };

  LV.newId = function () {
    return 'q-' + Date.now().toString(36) + '-' + Math.random().toString(36).slice(2, 10);
  };

  LV.rowsToQuestions = function (rows) {
    return rows.filter(function (row) { return String(row['题目'] || '').trim(); }).map(function (row, index) {
      var type = TYPES[String(row['题型'] || '选择').trim()];
      if (!type) throw new Error('第 ' + (index + 1) + ' 行题型无效');
      var options = ['选项A', '选项B', '选项C', '选项D'].map(function (key) { return String(row[key] || '').trim(); })
        .filter(function (text) { return text; });
      var answer = String(row['答案'] || '').trim();
      var question = { id: LV.newId(), text: String(row['题目']).trim(), type: type, options: type === 'blank' ? [] : options,
        answer: type === 'blank' ? answer : answer.toUpperCase(), answers: type === 'blank' ? [answer] : [] };
      if (row['图片']) question.image = String(row['图片']).trim();
      return question;
    });
  };

  LV.readTemplate = function (file) {
    return file.arrayBuffer().then(function (buffer) {
      var workbook = XLSX.read(new Uint8Array(buffer), { type: 'array' });
      var sheet = workbook.Sheets[workbook.SheetNames[0]];
      return LV.rowsToQuestions(XLSX.utils.sheet_to_json(sheet, { defval: '' }));
    });
  };
})();
